/*
 * Adapts viewModel.setOnClose to a (Boolean) -> Unit function, passing each value unchanged.
 */
package de.jalletix.app.screens.backup

internal class BackupSectionSetOnClose(
    private val viewModel: BackupSectionViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setOnClose(value)
}
