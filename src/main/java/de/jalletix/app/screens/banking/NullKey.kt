package de.jalletix.app.screens.banking

/** Standard-Inhaltstyp: liefert für jedes Element `null`. */
private object NullKey : (Any?) -> Void? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
