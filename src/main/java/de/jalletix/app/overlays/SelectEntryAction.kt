/*
 * Binds a fixed index into a no-argument callback that calls onSelect.
 */
package de.jalletix.app.overlays

private class SelectEntryAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
