package de.jalletix.app.screens.sales

/** Active sales-document strings. German-only scope → [DeSalesStrings]. */
val SalesStrings: SalesStringsSpec = DeSalesStrings
