/*
 * Wraps viewModel.resetFolder as a no-argument function object; every invoke forwards directly.
 */
package de.jalletix.app.screens.backup

internal class BackupSectionResetFolder(
    private val viewModel: BackupSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.resetFolder()
}
