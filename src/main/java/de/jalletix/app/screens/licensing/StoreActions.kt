package de.jalletix.app.screens.licensing

import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.store.StoreResult

/**
 * App-Store-Kauf und -Wiederherstellen der Vollversion, aufbereitet für die UI.
 */
class StoreActions(private val licenses: LicenseService) {

    /**
     * Anzeigepreis der Vollversion aus dem Store. Liefert die Abfrage keinen Preis oder
     * schlägt sie fehl, fällt der Kaufknopf auf den Standardpreis zurück.
     */
    fun price(): String = runCatching {
        // The same product id is requested and then matched. An exception, a missing product or a
        // blank price all yield the default label.
        licenses.purchases.products(listOf("de.jalletix.app.fullversion"))
            .firstOrNull { it.id == "de.jalletix.app.fullversion" }?.displayPrice
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: DEFAULT_PRICE_LABEL

    /** Startet den Kauf; ein bestätigter Kauf schaltet im selben Zug frei. */
    fun buy(): StoreUiResult {
        // A thrown exception becomes Failed, so callers always get a StoreUiResult and never an
        // exception.
        val result = runCatching { licenses.purchases.purchase("de.jalletix.app.fullversion") }
            .getOrElse { StoreResult.Failed("Der Kauf konnte nicht gestartet werden.") }
        return map(result)
    }

    /** Stellt frühere Käufe wieder her. */
    fun restore(): StoreUiResult {
        val result = runCatching { licenses.purchases.restore() }
            .getOrElse { StoreResult.Failed("Die Käufe konnten nicht wiederhergestellt werden.") }
        return map(result)
    }

    /**
     * Only Success notifies the license service, so only a confirmed purchase or restore unlocks.
     */
    private fun map(r: StoreResult): StoreUiResult = when (r) {
        is StoreResult.Success -> { licenses.notifyChanged(); StoreUiResult.Unlocked("Vollversion freigeschaltet. Vielen Dank für Ihren Kauf!") }
        StoreResult.Cancelled -> StoreUiResult.Info(null) // still — kein Fehler melden
        // Pending does not notify, so the unlock waits for a later confirmation.
        StoreResult.Pending -> StoreUiResult.Info("Der Kauf wartet noch auf eine Freigabe (z. B. durch den Organisator der Familienfreigabe). Die Vollversion wird freigeschaltet, sobald Apple ihn bestätigt.")
        StoreResult.NothingToRestore -> StoreUiResult.Info("Zu dieser Apple-ID wurde kein Kauf von JalleTix gefunden. Bitte in der App Store-App mit der Apple-ID anmelden, mit der Sie gekauft haben.")
        is StoreResult.Failed -> StoreUiResult.Error(r.message)
    }

    companion object {
        /** Rückfall-Preis, falls die Store-Abfrage keinen Preis liefert. */
        private const val DEFAULT_PRICE_LABEL = "79 €"

        /** Beschriftung des Kaufknopfs mit dem Preis. */
        fun buyLabel(price: String): String = "Vollversion kaufen – $price"
    }
}
