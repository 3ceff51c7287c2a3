/*
 * Lists one screenshot spec per settings section, each pairing a capture name with the settings
 * route that opens that section.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screenshots.ScreenshotSpec

/**
 * Names are written out rather than derived from the section, so settings_appearance differs from
 * AppearanceLanguage and renaming an enum entry does not change a capture name.
 */
val SettingsScreenshots = listOf(
    ScreenshotSpec("settings_company", Route.Settings(SettingsSection.Company)),
    ScreenshotSpec("settings_number_sequences", Route.Settings(SettingsSection.NumberSequences)),
    ScreenshotSpec("settings_accounting_tax", Route.Settings(SettingsSection.AccountingTax)),
    ScreenshotSpec("settings_appearance", Route.Settings(SettingsSection.AppearanceLanguage)),
    ScreenshotSpec("settings_data", Route.Settings(SettingsSection.Data)),
    ScreenshotSpec("settings_notifications", Route.Settings(SettingsSection.Notifications)),
    ScreenshotSpec("settings_email", Route.Settings(SettingsSection.Email)),
    ScreenshotSpec("settings_faq", Route.Settings(SettingsSection.Faq)),
)
