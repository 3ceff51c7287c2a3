package de.jalletix.app.screens.sales

/** An action offered for a sales list row. */
data class SalesListAction(val label: String, val icon: String, val onClick: () -> Unit)
