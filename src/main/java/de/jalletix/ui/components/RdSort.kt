package de.jalletix.ui.components

/** Ein Sortierstatus; [columnIndex] ist der Index der sortierten Spalte. */
data class RdSort(val columnIndex: Int, val ascending: Boolean)
