package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec

/** Kunden, Lieferanten und der Lieferanten-Editor. */
val ContactsScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec("customers", Route.Customers),
    ScreenshotSpec("suppliers", Route.Suppliers),
    ScreenshotSpec("supplier_editor", Route.SupplierEditor()),
)
