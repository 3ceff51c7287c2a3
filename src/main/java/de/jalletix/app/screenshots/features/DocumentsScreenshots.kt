package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.documents.documentsStrings
import de.jalletix.app.screenshots.ScreenshotSpec

/** Documents / Belegablage screens. */
val DocumentsScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        id = "documents_grid",
        route = Route.Documents(),
    ),
    ScreenshotSpec(
        id = "documents_grid_einvoices_filter",
        route = Route.Documents(categoryFilter = documentsStrings.categoryEinvoices),
    ),
    ScreenshotSpec(
        id = "documents_integrity_check",
        route = Route.Documents(runIntegrityCheck = true),
    ),
    ScreenshotSpec(
        id = "documents_viewer",
        route = Route.Documents(openDocumentFilename = "2026-88412.xml"),
    ),
)
