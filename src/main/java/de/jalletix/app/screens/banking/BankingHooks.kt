package de.jalletix.app.screens.banking

/**
 * Global setzbare Schalter für die Banking-Oberfläche.
 */
object BankingHooks {
    /** Wenn gesetzt, bleibt die übergebene Importdatei nach dem Betreten des Assistenten erhalten. */
    @Volatile var sticky: Boolean = false

    /** Name eines zu öffnenden Dialogs, falls gesetzt. */
    @Volatile var openDialog: String? = null

    /** Schritt (Index in stages), bis zu dem der Assistent beim Betreten vorrückt. */
    @Volatile var wizardStep: Int = 0

    /**
     * Restores the defaults: the import file is consumed on entry, no dialog is open, and the
     * wizard does not advance.
     */
    fun reset() {
        sticky = false
        openDialog = null
        wizardStep = 0
    }
}
