package de.jalletix.app

import androidx.compose.runtime.State
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.session.OpenCompany
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.measureTime

/** Quick-Check beim App-Start: nur mit offener Firma, blockierend auf IO ausgelagert. */
internal suspend fun checkIntegrityAtStart(
    openCompany: State<OpenCompany?>,
    companySession: CompanySession,
) {
    // Read once at call time, so a company opened later gets no check here.
    if (openCompany.value != null) {
        val t = measureTime {
            withContext(Dispatchers.IO) {
                // Fehler der Prüfung werden hier nicht weitergereicht.
                runCatching { companySession.checkIntegrity() }
                    .onFailure { Log.info("App", "Integritätsprüfung (quick_check) fehlgeschlagen: $it") }
            }
        }
        // Logged even when the check threw, so a duration alone doesn't mean success.
        Log.info("App", "Integritätsprüfung (quick_check) in ${t.inWholeMilliseconds} ms")
    }
}
