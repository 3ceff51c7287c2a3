/*
 * Wraps viewModel.chooseFolder as a no-argument function object; every invoke forwards directly.
 */
package de.jalletix.app.screens.backup

internal class BackupSectionChooseFolder(
    private val viewModel: BackupSectionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.chooseFolder()
}
