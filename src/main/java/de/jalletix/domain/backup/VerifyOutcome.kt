package de.jalletix.domain.backup

/** Verification outcome, reported without throwing. */
sealed class VerifyOutcome {
    data class Ok(val manifest: BackupManifest) : VerifyOutcome()
    /**
     * Holds the BackupException as a value; it is never thrown here.
     */
    data class Failed(val error: BackupException) : VerifyOutcome()
}
