/*
 * Wraps the license view model's askDeactivate call as a plain no-argument callback for the
 * screen.
 */
package de.jalletix.app.screens.settings

internal class AskDeactivateAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.askDeactivate()
}
