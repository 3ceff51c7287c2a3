/*
 * Exposes the license view model's buy call as a no-argument function value for click handlers.
 */
package de.jalletix.app.screens.settings

internal class BuyAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.buy()
}
