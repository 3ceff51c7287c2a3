/*
 * Adapts viewModel.setInterval to a (String) -> Unit function, passing each value unchanged.
 */
package de.jalletix.app.screens.backup

internal class BackupSectionSetInterval(
    private val viewModel: BackupSectionViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setInterval(value)
}
