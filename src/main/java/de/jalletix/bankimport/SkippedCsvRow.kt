package de.jalletix.bankimport

/** A CSV row left out of the import; [rowNumber] is 1-based and counts header rows. */
data class SkippedCsvRow(
    val rowNumber: Int,
    val reason: String,
)
