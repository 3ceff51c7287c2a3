package de.jalletix.domain.banking

import de.jalletix.data.Bank_import

/** One row of the import-history table: the `bank_import` row joined with its account's label,
 *  plus whether it can still be undone and, when it can't, why. */
data class ImportHistoryRow(
    val import: Bank_import,
    val accountName: String,
    /** Whether the import can be undone right now. */
    val canUndo: Boolean,
    /** Why `canUndo` is false, shown to the user; may be `null`. */
    val undoBlockReason: String?,
)
