package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screenshots.ScreenshotSpec

/** Licensing / activation screens. */
val LicensingScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "settings_license",
        route = Route.Settings(SettingsSection.License),
    ),
)
