package de.jalletix.app.screens.accounting

/**
 * Singleton-Ersatz für `{ null }`, den `LazyListScope.items` als
 * `contentType`-Default nutzt.
 */
internal object NullItemKey : (Any?) -> Void? {
    /**
     * Always returns null, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Void? = null
}
