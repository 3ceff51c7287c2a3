package de.jalletix.app.screenshots.features

import de.jalletix.app.screenshots.ScreenshotSpec

/** Onboarding screens; none are captured here. */
val OnboardingScreenshots: List<ScreenshotSpec> = emptyList()
