/*
 * Exposes the license view model's importFile call as a no-argument function value for UI
 * handlers.
 */
package de.jalletix.app.screens.settings

internal class ImportFileAction(
    private val viewModel: LicenseSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.importFile()
}
