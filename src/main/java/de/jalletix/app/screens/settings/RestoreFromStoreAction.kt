/*
 * Exposes the license view model's restoreFromStore call as a no-argument callback for UI code.
 */
package de.jalletix.app.screens.settings

internal class RestoreFromStoreAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.restoreFromStore()
}
