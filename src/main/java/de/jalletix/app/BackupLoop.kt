package de.jalletix.app

import androidx.compose.runtime.State
import de.jalletix.domain.backup.BackupScheduler
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.OpenCompany
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.hours

/**
 * Stündliche Fälligkeitsprüfung der automatischen Sicherung, solange eine Firma
 * offen ist und der Scope aktiv bleibt. Fehler werden protokolliert.
 */
internal suspend fun CoroutineScope.runBackupLoop(
    openCompany: State<OpenCompany?>,
    scheduler: BackupScheduler,
) {
    // Checked only on entry; the loop never looks at openCompany again.
    if (openCompany.value == null) return
    while (isActive) {
        withContext(Dispatchers.IO) {
            runCatching { scheduler.runIfDue() }
                .onFailure { Log.error("Backup", "Automatische Sicherung fehlgeschlagen", it) }
        }
        // The first check runs immediately. Each hour counts from when the previous run finished,
        // so start times drift by its runtime.
        delay(1.hours)
    }
}
