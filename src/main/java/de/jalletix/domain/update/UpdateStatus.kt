package de.jalletix.domain.update

/** Ergebnis der Versionsprüfung. */
sealed interface UpdateStatus {
    /** Aktuelle Version oder Online-Prüfung deaktiviert. */
    data object UpToDate : UpdateStatus
    /** Optionales Update verfügbar. */
    data class Available(val release: ReleaseInfo) : UpdateStatus
    /** Update zwingend erforderlich (installiert < minSupportedVersion). */
    data class Required(val release: ReleaseInfo) : UpdateStatus
    /** Prüfung nicht möglich (offline o. Ä.). */
    data class Unknown(val reason: String) : UpdateStatus
}
