package de.jalletix.app.screens.sales

/** Active sales-document strings. German-only scope → [DeSalesStrings]. */
internal val SalesStrings: SalesStringsSpec = DeSalesStrings

/** The accessor forms the screens use. */
@get:JvmName("salesStringsAccessor")
internal val salesStrings: SalesStringsSpec get() = SalesStrings
@JvmName("salesStringsFunction")
internal fun getSalesStrings(): SalesStringsSpec = SalesStrings
