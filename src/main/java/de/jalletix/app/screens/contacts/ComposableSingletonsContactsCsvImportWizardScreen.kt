/*
 * Holds the cell renderers for the CSV import preview tables, one stateless composable per column,
 * in customer and supplier pairs that differ only in their row type. Each renderer reads fields of
 * a single preview row and draws them with RdCellText or StatusChip. Renderers share no state and
 * can run in any order.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import de.jalletix.domain.contacts.csv.CustomerCsvPreviewRow
import de.jalletix.domain.contacts.csv.SupplierCsvPreviewRow
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusChip

// Cell renderers for the customer and supplier preview tables of the CSV import.
internal object ComposableSingletonsContactsCsvImportWizardScreen {
    /**
     * City column for customer rows; a null city becomes an em dash, so a row without a city still
     * shows a placeholder instead of a blank cell.
     */
    @JvmField
    val `lambda_22881558`: Function3<CustomerCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    22881558,
            false
        ) @Composable { it: CustomerCsvPreviewRow, ->
        val city: String = it.city ?: "—"
        RdCellText(text = city)
        Unit
    } as Function3<CustomerCsvPreviewRow, Composer, Int, Unit>

    /**
     * Supplier counterpart of the customer city cell, with the same em-dash fallback for a null
     * city.
     */
    @JvmField
    val `lambda_731086949`: Function3<SupplierCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    -731086949,
            false
        ) @Composable { it: SupplierCsvPreviewRow, ->
        val city: String = it.city ?: "—"
        RdCellText(text = city)
        Unit
    } as Function3<SupplierCsvPreviewRow, Composer, Int, Unit>

    /**
     * Name column for customer rows; the name is passed through unchanged, with no fallback.
     */
    @JvmField
    val `lambda_2037040939`: Function3<CustomerCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    -2037040939,
            false
        ) @Composable { it: CustomerCsvPreviewRow, ->
        RdCellText(text = it.name)
        Unit
    } as Function3<CustomerCsvPreviewRow, Composer, Int, Unit>

    /**
     * Supplier name column, mirroring the customer one.
     */
    @JvmField
    val `lambda_809208038`: Function3<SupplierCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    -809208038,
            false
        ) @Composable { it: SupplierCsvPreviewRow, ->
        RdCellText(text = it.name)
        Unit
    } as Function3<SupplierCsvPreviewRow, Composer, Int, Unit>

    // Status column: first validation error, otherwise duplicate or new.
    @JvmField
    val `lambda_2082804055`: Function3<CustomerCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    2082804055,
            false
        ) @Composable { row: CustomerCsvPreviewRow, ->
        if (!row.isValid) {
            // The checks run in order, so validity wins: a row that fails validation and is also a
            // duplicate shows its error in red, not the amber duplicate chip. Only the first
            // message is shown, and first() throws on an empty list, so an invalid row must carry
            // at least one error.
            StatusChip(text = row.errors.first(), tone = RdTone.Red)
        } else if (row.isDuplicate) {
            // Reached only for valid rows that are flagged as duplicates.
            StatusChip(text = "Duplikat", tone = RdTone.Amber)
        } else {
            StatusChip(text = "Neu", tone = RdTone.Green)
        }
        Unit
    } as Function3<CustomerCsvPreviewRow, Composer, Int, Unit>

    /**
     * Supplier status column with the same precedence: error first, then duplicate, then new.
     */
    @JvmField
    val `lambda_652965860`: Function3<SupplierCsvPreviewRow, Composer, Int, Unit> =
            composableLambdaInstance(
                    -652965860,
            false
        ) @Composable { row: SupplierCsvPreviewRow, ->
        if (!row.isValid) {
            StatusChip(text = row.errors.first(), tone = RdTone.Red)
        } else if (row.isDuplicate) {
            StatusChip(text = "Duplikat", tone = RdTone.Amber)
        } else {
            StatusChip(text = "Neu", tone = RdTone.Green)
        }
        Unit
    } as Function3<SupplierCsvPreviewRow, Composer, Int, Unit>
}
