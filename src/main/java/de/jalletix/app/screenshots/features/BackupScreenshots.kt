/*
 * Declares the backup settings screenshot, whose setup fills the backup list before rendering.
 * ensureDemoBackups uses a file-level flag so repeated setup calls within one process create the
 * backups only once. The flag is set before any backup is made, so a failure partway through is
 * not retried.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screenshots.ScreenshotSpec
import de.jalletix.domain.backup.BackupKeySource
import de.jalletix.domain.backup.BackupKind

/** Backup screenshots. */
public val BackupScreenshots: List<ScreenshotSpec> = listOf(
    // Filled with a few password-protected demo backups first.
    ScreenshotSpec(
        name = "settings_backup",
        route = Route.Settings(section = SettingsSection.Backup),
        setup = { ensureDemoBackups() },
    ),
)

/**
 * Process-wide state shared by all calls of ensureDemoBackups.
 */
private var demoBackupsCreated = false

/** Creates a few demo backups, only once. */
public fun ensureDemoBackups() {
    if (demoBackupsCreated) return
    demoBackupsCreated = true
    val backups = org.koin.core.context.GlobalContext.get().get<
        de.jalletix.domain.backup.BackupService>()
    // The same character array is passed to all three backups.
    val pw = "demo-passwort".toCharArray()
    // Creates one backup each of the MANUAL, DAILY and ON_CLOSE kinds.
    backups.createBackup(BackupKeySource.Password(pw), BackupKind.MANUAL)
    backups.createBackup(BackupKeySource.Password(pw), BackupKind.DAILY)
    backups.createBackup(BackupKeySource.Password(pw), BackupKind.ON_CLOSE)
}
