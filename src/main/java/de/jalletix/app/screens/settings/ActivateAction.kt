/*
 * Adapts the license view model's activate call into a no-argument function for UI callbacks.
 */
package de.jalletix.app.screens.settings

internal class ActivateAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.activate()
}
