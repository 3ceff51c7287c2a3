/*
 * Wraps the view model in a key-event callback that hands each event to canvasKey.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.ui.input.key.KeyEvent

internal class PageCanvasKeyHandler(
    private val vm: PdfLayoutEditorViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        return canvasKey(e, vm)
    }
}
