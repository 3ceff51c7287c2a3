/*
 * Turns the license view model's buyFromStore call into a no-argument callback that UI code can
 * hold.
 */
package de.jalletix.app.screens.settings

internal class BuyFromStoreAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.buyFromStore()
}
