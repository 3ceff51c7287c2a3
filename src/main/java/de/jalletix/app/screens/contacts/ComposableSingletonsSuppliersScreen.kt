/*
 * Holds the column cell renderers for the supplier list table. Each is a stateless composable that
 * reads one field of a Supplier and draws it through RdCellText.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import de.jalletix.domain.contacts.Supplier
import de.jalletix.ui.components.RdCellText

// Cell renderers for the supplier list table.
internal object ComposableSingletonsSuppliersScreen {
    /**
     * Name column; the name is shown as is, with no fallback.
     */
    @JvmField
    val `lambda_314732801`: Function3<Supplier, Composer, Int, Unit> =
            composableLambdaInstance(
                    314732801,
            false
        ) @Composable { it: Supplier, ->
        RdCellText(text = it.name)
        Unit
    } as Function3<Supplier, Composer, Int, Unit>

    /**
     * VAT ID column, set in monospace; a null vatId shows an em dash instead.
     */
    @JvmField
    val `lambda_395120674`: Function3<Supplier, Composer, Int, Unit> =
            composableLambdaInstance(
                    -395120674,
            false
        ) @Composable { it: Supplier, ->
        val vatId: String = it.vatId ?: "—"
        RdCellText(text = vatId, mono = true)
        Unit
    } as Function3<Supplier, Composer, Int, Unit>

    /**
     * Supplier number column, also monospace; the number is shown as is, with no null fallback.
     */
    @JvmField
    val `lambda_551350626`: Function3<Supplier, Composer, Int, Unit> =
            composableLambdaInstance(
                    551350626,
            false
        ) @Composable { it: Supplier, ->
        RdCellText(text = it.supplierNumber, mono = true)
        Unit
    } as Function3<Supplier, Composer, Int, Unit>

    /**
     * City column; the safe call covers both a null address and a null city, so a supplier whose
     * address has no city still shows "—".
     */
    @JvmField
    val `lambda_78114976`: Function3<Supplier, Composer, Int, Unit> =
            composableLambdaInstance(
                    78114976,
            false
        ) @Composable { it: Supplier, ->
        val city: String = it.address?.city ?: "—"
        RdCellText(text = city)
        Unit
    } as Function3<Supplier, Composer, Int, Unit>
}
