package de.jalletix.app.screenshots.features

import de.jalletix.app.screenshots.ScreenshotSpec

/** Mandantendaten haben keine Screenshot-Ziele. */
val CompanyScreenshots: List<ScreenshotSpec> = listOf<ScreenshotSpec>()
