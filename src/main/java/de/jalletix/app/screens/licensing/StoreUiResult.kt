package de.jalletix.app.screens.licensing

/**
 * Ergebnis eines App-Store-Kaufs/-Wiederherstellens, bereits für die UI aufbereitet.
 */
sealed interface StoreUiResult {
    /** Vollversion freigeschaltet (Kauf/Wiederherstellung) — mit Erfolgsmeldung. */
    data class Unlocked(val message: String) : StoreUiResult

    /** Neutrale Information ohne Freischaltung (Abbruch, ausstehend, nichts wiederherzustellen). */
    data class Info(val message: String?) : StoreUiResult

    /** Fehlermeldung. */
    data class Error(val message: String) : StoreUiResult
}
