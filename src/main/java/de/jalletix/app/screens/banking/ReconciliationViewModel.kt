package de.jalletix.app.screens.banking

private const val PAGE_SIZE = 100

/** UNMATCHED and PARTIALLY_MATCHED transactions count as open. */
private fun isOpen(status: String): Boolean =
    status == "UNMATCHED" || status == "PARTIALLY_MATCHED"

/**
 * Unknown formats are shown exactly as given.
 */
fun formatLabel(sourceFormat: String): String =
    when (sourceFormat) {
        "CAMT_052" -> "CAMT.052"
        "CAMT_053" -> "CAMT.053"
        "CAMT" -> "CAMT"
        else -> sourceFormat
    }
