/*
 * Wraps the license view model's openKey call as a no-argument callback for the settings screen.
 */
package de.jalletix.app.screens.settings

internal class OpenKeyAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openKey()
}
