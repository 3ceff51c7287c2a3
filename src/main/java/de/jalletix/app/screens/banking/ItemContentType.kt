package de.jalletix.app.screens.banking

/** Rows carry no content type. */
class ItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check, so an out-of-range index still throws.
        items[index]
        return null
    }
}
