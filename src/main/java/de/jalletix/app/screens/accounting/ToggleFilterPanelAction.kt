/*
 * Returns toggleFilterPanel bound to the given view model as a no-argument callback.
 */
package de.jalletix.app.screens.accounting

internal fun toggleFilterPanelAction(viewModel: JournalViewModel): () -> Unit = viewModel::toggleFilterPanel
