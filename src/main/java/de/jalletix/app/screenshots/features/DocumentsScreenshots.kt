package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.documents.DocumentsStrings
import de.jalletix.app.screenshots.ScreenshotSpec

/** Documents / Belegablage screens. */
val DocumentsScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "documents_grid",
        route = Route.Documents(),
    ),
    ScreenshotSpec(
        name = "documents_grid_einvoices_filter",
        route = Route.Documents(initialCategory = DocumentsStrings.categoryEinvoices),
    ),
    ScreenshotSpec(
        name = "documents_integrity_check",
        route = Route.Documents(triggerIntegrityCheck = true),
    ),
    ScreenshotSpec(
        name = "documents_viewer",
        route = Route.Documents(openViewerForFileName = "2026-88412.xml"),
    ),
)
