package de.jalletix.app.screenshots.features

import de.jalletix.app.screenshots.ScreenshotSpec

/** DATEV export screens. */
val DatevexportScreenshots: List<ScreenshotSpec> = emptyList()
