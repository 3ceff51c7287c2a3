package de.jalletix.app.screens.backup

import de.jalletix.domain.backup.BackupEntry

/** Modale Dialoge im Backup-Abschnitt. */
sealed interface BackupDialog {
    /** Passwortabfrage fuer einen Backup-Eintrag; wrong markiert eine falsche Eingabe. */
    data class AskPassword(
        val entry: BackupEntry,
        val wrong: Boolean,
    ) : BackupDialog

    /** Loeschen eines Eintrags bestaetigen. */
    data class ConfirmDelete(
        val entry: BackupEntry,
    ) : BackupDialog

    /** Schutzart des Archivs wird gewaehlt. */
    data object ChooseProtection : BackupDialog

    /** Neues Archivpasswort. */
    data object NewPassword : BackupDialog

    /**
     * Shows the recovery key passed in code. Two dialogs with the same code compare equal, so
     * emitting the same key again is no change.
     */
    data class ShowRecoveryKey(
        val code: String,
    ) : BackupDialog

    /** Ordnerdialog wird geoeffnet. */
    data object ChooseFolder : BackupDialog
}
