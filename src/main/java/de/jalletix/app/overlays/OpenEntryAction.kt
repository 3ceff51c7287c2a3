/*
 * Wraps one entry into a no-argument callback that passes it to onOpen.
 */
package de.jalletix.app.overlays

private class OpenEntryAction(
    private val onOpen: (PaletteEntry) -> Unit,
    private val entry: PaletteEntry,
) : () -> Unit {
    override fun invoke() = onOpen(entry)
}
