package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec

/** Artikelstamm — Katalog und Editor. */
val CatalogScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec("items", Route.Items),
    ScreenshotSpec("item_editor", Route.ItemEditor()),
)
