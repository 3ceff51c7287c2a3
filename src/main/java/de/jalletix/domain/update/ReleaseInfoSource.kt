package de.jalletix.domain.update

/**
 * Quelle für Update-/Release-Hinweise ("was ist neu?"), z. B. Firebase Remote Config
 * ([de.jalletix.domain.update.RemoteConfigFetcher]).
 */
interface ReleaseInfoSource {
    /** Liest die Release-Hinweise. `null` = nicht konfiguriert oder Abruf fehlgeschlagen. */
    fun fetch(): ReleaseInfo?
}
