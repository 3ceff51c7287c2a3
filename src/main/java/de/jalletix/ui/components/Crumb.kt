/*
 * Pairs a display label with an optional click callback that defaults to null.
 */
package de.jalletix.ui.components

data class Crumb(val label: String, val onClick: (() -> Unit)? = null)
