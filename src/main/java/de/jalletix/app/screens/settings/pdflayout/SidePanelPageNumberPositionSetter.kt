/*
 * Callback that hands each chosen page number position straight to the view model's
 * setPageNumberPosition.
 */
package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.model.invoice.PdfPageNumberPosition

internal class SidePanelPageNumberPositionSetter(
    private val vm: PdfLayoutEditorViewModel,
) : (PdfPageNumberPosition) -> Unit {
    override fun invoke(pos: PdfPageNumberPosition) {
        vm.setPageNumberPosition(pos)
    }
}
