/*
 * Bundles an icon, a label and the click callback for one side-panel action.
 */
package de.jalletix.app.screens.sales

internal data class SideAction(val icon: String, val label: String, val onClick: () -> Unit)
