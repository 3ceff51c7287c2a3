package de.jalletix.domain.update

/**
 * Update-/Release-Hinweis. Über [de.jalletix.domain.update.RemoteConfigFetcher] (Firebase Remote Config) befüllt. [latestVersion] ist eine Semver-Zeichenkette,
 * z. B. "0.1.0".
 */
data class ReleaseInfo(
    /** Neueste veröffentlichte Version (Semver). */
    val latestVersion: String,
    /** Download-Seite/Link für die neue Version. */
    val downloadUrl: String,
    /** Freitext „Was ist neu?". Darf leer sein. */
    val notes: String,
    /** Kleinste noch unterstützte App-Version. */
    val minSupportedVersion: String,
)
