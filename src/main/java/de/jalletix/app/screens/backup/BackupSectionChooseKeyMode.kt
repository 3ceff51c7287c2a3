/*
 * Adapts viewModel.chooseKeyMode to a (BackupKeyMode) -> Unit function, passing each value through
 * unchanged.
 */
package de.jalletix.app.screens.backup

import de.jalletix.domain.backup.BackupKeyMode

internal class BackupSectionChooseKeyMode(
    private val viewModel: BackupSectionViewModel,
) : (BackupKeyMode) -> Unit {
    override fun invoke(value: BackupKeyMode) = viewModel.chooseKeyMode(value)
}
