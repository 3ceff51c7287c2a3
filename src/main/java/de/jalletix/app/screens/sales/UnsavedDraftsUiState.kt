/*
 * Holds the unsaved-draft count and a flag set once dismissed.
 */
package de.jalletix.app.screens.sales

data class UnsavedDraftsUiState(val count: Int = 0, val dismissed: Boolean = false)
