package de.jalletix.app.screens.backup

import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.settings.BackupSettings

/** Gesammelter Zustand des Backup-Abschnitts. */
internal data class BackupSectionState(
    val settings: BackupSettings? = null,
    val folder: String = "",
    val keyMode: BackupKeyMode = BackupKeyMode.KEYCHAIN,
    val entries: List<BackupEntry> = emptyList(),
    val busy: String? = null,
    val feedback: SettingsFeedback? = null,
    val dialog: BackupDialog? = null,
    val portable: Boolean = false,
    val sameVolume: Boolean = false,
)
