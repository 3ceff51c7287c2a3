/*
 * Callback that hands each chosen address form straight to the view model's setAddressForm.
 */
package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.model.invoice.PdfAddressForm

internal class SidePanelAddressFormSetter(
    private val vm: PdfLayoutEditorViewModel,
) : (PdfAddressForm) -> Unit {
    override fun invoke(form: PdfAddressForm) {
        vm.setAddressForm(form)
    }
}
