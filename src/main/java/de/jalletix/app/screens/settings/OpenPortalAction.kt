/*
 * Adapts the license view model's openPortal call into a no-argument function value for click
 * handlers.
 */
package de.jalletix.app.screens.settings

internal class OpenPortalAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openPortal()
}
