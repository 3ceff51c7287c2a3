/*
 * Returns resetFilter bound to the given view model as a no-argument callback.
 */
package de.jalletix.app.screens.accounting

internal fun resetFilterAction(viewModel: JournalViewModel): () -> Unit = viewModel::resetFilter
