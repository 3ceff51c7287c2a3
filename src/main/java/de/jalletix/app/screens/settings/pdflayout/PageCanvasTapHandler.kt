/*
 * Turns taps on the page canvas into deselection. Each detected tap passes null to select and
 * requests focus through the given FocusRequester.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PageCanvasTapHandler(
    private val vm: PdfLayoutEditorViewModel,
    private val focus: FocusRequester,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            detectTapGestures(onTap = {
                vm.select(null)
                focus.requestFocus()
            })
    }
}
