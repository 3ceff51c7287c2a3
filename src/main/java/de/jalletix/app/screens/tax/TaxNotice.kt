package de.jalletix.app.screens.tax

/** A status message of the tax screens. */
data class TaxNotice(val text: String, val detail: String? = null, val isError: Boolean = false)
