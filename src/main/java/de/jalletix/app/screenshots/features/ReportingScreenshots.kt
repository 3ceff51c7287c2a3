package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec

/** Reporting / EÜR screens, one per reports tab. */
val ReportingScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "reports_eur",
        route = Route.Reports(ReportsTab.Eur),
    ),
    ScreenshotSpec(
        name = "reports_revenue",
        route = Route.Reports(ReportsTab.Revenue),
    ),
    ScreenshotSpec(
        name = "reports_expenses",
        route = Route.Reports(ReportsTab.Expenses),
    ),
    ScreenshotSpec(
        name = "reports_profit",
        route = Route.Reports(ReportsTab.Profit),
    ),
    ScreenshotSpec(
        name = "reports_cashflow",
        route = Route.Reports(ReportsTab.Cashflow),
    ),
    ScreenshotSpec(
        name = "reports_customers",
        route = Route.Reports(ReportsTab.Customers),
    ),
)
