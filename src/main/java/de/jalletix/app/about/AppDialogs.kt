package de.jalletix.app.about

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.jalletix.domain.update.ReleaseInfo

/**
 * Steuert alle appweiten Dialoge zentral. [onLicenseActivated] wird über
 * [requireLicense] gesetzt.
 */
class AppDialogs {
    var aboutOpen: Boolean by mutableStateOf(false)
    var update: UpdateDialogState? by mutableStateOf(null)

    /** null = kein Pflicht-Update · nicht-null = erzwungenes Update. */
    var required: ReleaseInfo? by mutableStateOf(null)
    /**
     * Counter, not flag: each request produces a new value, so even repeated requests are
     * observed.
     */
    var manualCheckRequested: Int by mutableStateOf(0)
    var licenseOpen: Boolean by mutableStateOf(false)
    /**
     * Plain field, not Compose state: assigning it triggers no recomposition.
     */
    var onLicenseActivated: (() -> Unit)? = null

    /** Öffnet den Lizenz-Dialog. [onActivated] wird als [onLicenseActivated] hinterlegt. */
    fun requireLicense(onActivated: (() -> Unit)? = null) {
        // Replaces any earlier callback; calling without an argument clears it.
        onLicenseActivated = onActivated
        licenseOpen = true
    }

    /** Fordert eine vom Nutzer ausgelöste Update-Prüfung an. */
    fun checkForUpdates() {
        manualCheckRequested += 1
    }

}
