package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screenshots.ScreenshotSpec

/** Audit-log screenshot. */
public val AuditScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "settings_audit",
        route = Route.Settings(section = SettingsSection.AuditLog),
    ),
)
