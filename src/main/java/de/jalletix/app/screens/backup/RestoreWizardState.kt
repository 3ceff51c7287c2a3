/*
 * Holds the restore wizard's state, with derived properties for the chosen target's name, the
 * integrity check and whether the wizard may leave its current step. Continuing needs a read
 * header, then a prepared restore that passes integrity, then an unblocked version check, nothing
 * at step 3, and finally a result or, while idle, NEW mode or a confirmed replace.
 */
package de.jalletix.app.screens.backup

import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupHeader
import de.jalletix.domain.backup.PreparedRestore
import de.jalletix.domain.backup.RestoreResult
import de.jalletix.domain.backup.VersionCheck
import de.jalletix.registry.Registered_company
import java.io.File

/**
 * Zustand des Wiederherstellungs-Assistenten.
 */
data class RestoreWizardState(
    val step: Int = 0,
    val file: File? = null,
    val header: BackupHeader? = null,
    val known: List<BackupEntry> = emptyList(),
    val busy: Boolean = false,
    val needsPassword: Boolean = false,
    val passwordWrong: Boolean = false,
    val error: String? = null,
    val prepared: PreparedRestore? = null,
    val version: VersionCheck? = null,
    val mode: RestoreMode = RestoreMode.NEW,
    val targets: List<Registered_company> = emptyList(),
    val targetId: String? = null,
    val typedName: String = "",
    val result: RestoreResult? = null,
) {
    /**
     * Null when targetId is null or matches no entry in targets.
     */
    val targetName: String? get() = targets.firstOrNull { it.id == targetId }?.name
    /**
     * A missing prepared restore counts as failed.
     */
    val integrityOk: Boolean get() = prepared?.databaseIntegrity?.ok ?: false
    /**
     * Whitespace around the typed name is ignored, so " Nord " confirms a target named "Nord".
     */
    val canReplace: Boolean get() = targetId != null && typedName.trim() == targetName

    /** Darf der Assistent aus dem laufenden Schritt weiter? */
    val canContinue: Boolean get() = when (step) {
        0 -> header != null && !busy
        1 -> prepared != null && integrityOk && !busy
        // Without a version check the wizard cannot continue.
        2 -> version?.let { !it.blocked } ?: false
        3 -> true
        else -> result != null || (!busy && (mode == RestoreMode.NEW || canReplace))
    }
}
