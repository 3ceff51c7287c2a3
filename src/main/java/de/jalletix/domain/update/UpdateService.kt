package de.jalletix.domain.update

import de.jalletix.domain.AppInfo
import de.jalletix.domain.logging.Log
import de.jalletix.domain.settings.AppPreferences

/**
 * Versionsprüfung. Vergleicht die installierte Version (AppInfo.version)
 * mit der vom [ReleaseInfoSource] gelieferten:
 *  - current → UpToDate
 *  - installed < minSupportedVersion → Required (Update zwingend)
 *  - installed < latestVersion → Available (optional, mit „Später")
 * Ist die Prüfung deaktiviert (Standard: App-Store-Build), immer UpToDate.
 */
class UpdateService(
    private val prefs: AppPreferences,
    private val source: ReleaseInfoSource,
    private val installedVersion: String = AppInfo.version,
    /** true → Online-Versionsprüfung aktiv; false → immer UpToDate (z. B. App-Store-Build). */
    private val enabledCheck: () -> Boolean = { !AppInfo.isAppStore() },
) {
    val enabled: Boolean get() = enabledCheck()

    fun check(): UpdateStatus {
        if (!enabled) return UpdateStatus.UpToDate
        // Any exception from fetch() ends in Unknown instead of propagating.
        val release = runCatching { source.fetch() }
            .onFailure { Log.warn("Update", "Versionsprüfung fehlgeschlagen: ${it.message}") }
            .getOrNull() ?: return UpdateStatus.Unknown("Keine Verbindung zum Update-Server.")

        return when {
            // Required must be tested before Available. An install below minSupportedVersion is
            // normally also below latestVersion, so it would otherwise get only the optional hint.
            compareVersions(installedVersion, release.minSupportedVersion) < 0 ->
                UpdateStatus.Required(release)
            compareVersions(installedVersion, release.latestVersion) < 0 ->
                UpdateStatus.Available(release)
            else -> UpdateStatus.UpToDate
        }
    }

    /** Soll der Hinweis angezeigt werden (nicht für diese Version dauerhaft weggeklickt)? */
    fun shouldRemind(release: ReleaseInfo): Boolean =
        prefs.get(KEY_DISMISSED) != release.latestVersion

    // Only one dismissed version is stored, so a newer latestVersion shows the hint again.
    fun dismiss(release: ReleaseInfo) = prefs.put(KEY_DISMISSED, release.latestVersion)

    companion object {
        private const val KEY_DISMISSED = "update.dismissedVersion"

        /** Numerischer Vergleich a<=>b für "x.y.z"; fehlende Teile zählen als 0, Suffix nach '-' wird ignoriert. */
        fun compareVersions(a: String, b: String): Int {
            // "2.1.0-beta" becomes [2, 1, 0], and any non-numeric part becomes 0.
            fun parts(v: String): List<Int> =
                v.trim().substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

            val pa = parts(a); val pb = parts(b)
            for (i in 0 until maxOf(pa.size, pb.size)) {
                // Missing parts count as 0, so "1.2" equals "1.2.0". "1.10" is newer than "1.9"
                // because parts compare as numbers.
                val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }
    }
}
