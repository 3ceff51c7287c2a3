/*
 * Adapts viewModel.setRetention to an (Int) -> Unit function, passing each value unchanged.
 */
package de.jalletix.app.screens.backup

internal class BackupSectionSetRetention(
    private val viewModel: BackupSectionViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.setRetention(value)
}
