/*
 * Returns setSearchText bound to the given view model as a string callback.
 */
package de.jalletix.app.screens.accounting

internal fun searchTextSetter(viewModel: JournalViewModel): (String) -> Unit = viewModel::setSearchText
