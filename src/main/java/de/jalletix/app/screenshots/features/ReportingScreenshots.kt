package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec

/** Reporting / EÜR screens, one per reports tab. */
val ReportingScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        id = "reports_eur",
        route = Route.Reports(ReportsTab.Eur),
    ),
    ScreenshotSpec(
        id = "reports_revenue",
        route = Route.Reports(ReportsTab.Revenue),
    ),
    ScreenshotSpec(
        id = "reports_expenses",
        route = Route.Reports(ReportsTab.Expenses),
    ),
    ScreenshotSpec(
        id = "reports_profit",
        route = Route.Reports(ReportsTab.Profit),
    ),
    ScreenshotSpec(
        id = "reports_cashflow",
        route = Route.Reports(ReportsTab.Cashflow),
    ),
    ScreenshotSpec(
        id = "reports_customers",
        route = Route.Reports(ReportsTab.Customers),
    ),
)
