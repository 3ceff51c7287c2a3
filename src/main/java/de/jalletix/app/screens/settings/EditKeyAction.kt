/*
 * Passes each edited key string straight through to the license view model's editKey as a
 * callback.
 */
package de.jalletix.app.screens.settings

internal class EditKeyAction(
    private val viewModel: LicenseSectionViewModel,
) : (String) -> Unit {
    override fun invoke(key: String) = viewModel.editKey(key)
}
