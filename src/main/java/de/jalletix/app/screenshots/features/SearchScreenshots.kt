package de.jalletix.app.screenshots.features

import de.jalletix.app.screenshots.ScreenshotSpec

/** Search screens; none are captured here. */
val SearchScreenshots: List<ScreenshotSpec> = emptyList()
