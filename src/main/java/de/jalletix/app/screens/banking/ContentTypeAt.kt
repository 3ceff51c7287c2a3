package de.jalletix.app.screens.banking

/** Inhaltstyp pro Zeilen-Index für effizientes Wiederverwenden von Kompositionen. */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Rows with equal content types may reuse one another's composition when scrolling.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
