/*
 * Renders one customer row of a lazy list. It looks the customer up by index and shows name,
 * customer number and billing city. The row is marked selected when its id matches the state's
 * selected id, and a click calls the view model's select. The trailing slot shows the customer's
 * open amount through GermanFormat.money, or a faint dash when none is recorded. The row body is
 * skipped when neither the item scope nor the index changed and the composer allows it.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.contacts.Customer
import de.jalletix.ui.components.Avatar
import de.jalletix.ui.components.MasterDetailListItem
import de.jalletix.ui.components.RdAvatarShape
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * All captured values are read-only, so a new state or list is shown only through a new instance.
 */
private class CustomersItemContent(
    private val items: List<Customer>,
    private val state: CustomersUiState,
    private val viewModel: CustomersViewModel,
    private val typography: RdTypography,
    private val colors: RdColors,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Tracks which arguments changed so an unchanged row can be skipped.
        var `$dirty` = `$changed`
        // The composer is asked about the item scope only when the caller has not already settled
        // it, and the answer is stored in the dirty flags.
        if (`$changed` and 0x6 == 0) `$dirty` =
            `$dirty` or if (`$composer`.changed(`$this$items`))
                0x4
            else
                0x2
        // The index is checked the same way, in its own bit slot.
        if (`$changed` and 0x30 == 0) `$dirty` =
            `$dirty` or
                if (`$composer`.changed(index))
                    0x20
                else
                    0x10
        // The row is drawn when a tracked argument changed or the composer will not skip;
        // otherwise the whole group is skipped.
        if (`$composer`.shouldExecute(`$dirty` and 0x93 != 0x92, `$dirty` and 0x1)) {
            if (isTraceInProgress())
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            // The index must lie within items, or the lookup throws.
            val customer = items[index]
            // A customer without billing address or city gets a dash, for example "10042 · —".
            MasterDetailListItem(
                primary = customer.displayName,
                secondary = "${customer.customerNumber} · ${customer.billingAddress?.city ?: "—"}",
                selected = customer.id == state.selectedId,
                onClick = { viewModel.select(customer.id) },
                icon = {
                    Avatar(
                        initials = customer.displayName.initialsFor(),
                        size = 32.dp,
                        background = colors.progressTrack,
                        foreground = colors.text2,
                        shape = RdAvatarShape.Square,
                    )
                },
                trailing = {
                    val open = state.openByCustomer[customer.id]
                    BasicText(
                        open?.let { GermanFormat.money(it) } ?: "—",
                        style = typography.small.copy(
                            color = if (open != null)
                                colors.ink else colors.textFaint,
                            fontSize = 12.5.sp,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                },
            )
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}
