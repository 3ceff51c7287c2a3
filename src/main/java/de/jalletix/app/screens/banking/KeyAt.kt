/*
 * Turns a row index into that row's key via the key function.
 */
package de.jalletix.app.screens.banking

/** Schlüssel pro Zeilen-Index. */
private class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
