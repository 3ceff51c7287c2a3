/*
 * Shows the customer section of the sales document editor: a read-only name once the document is
 * final, otherwise an editable field that writes through the view model, followed by a collapsible
 * address-book picker. Whether the picker is expanded is local UI state only, and its add action
 * collapses it and navigates to the address book through the injected navigator.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalletix.app.navigation.Navigator
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.ui.components.Card
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject


@Composable
private fun CustomerCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel, modifier: Modifier = Modifier) {
    val navigator: Navigator = koinInject()
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Held with remember, so it survives recomposition but starts collapsed again whenever the
    // card re-enters composition or the activity is recreated.
    var open by remember { mutableStateOf(false) }
    Card(modifier) {
        BasicText(salesStrings.customer, style = typography.heading)
        Spacer(Modifier.height(10.dp))
        // A final document gets a label and plain text, with no input at all; only the picker
        // below is shown in both cases.
        if (state.isFinal) {
            MetaLabel(salesStrings.customer)
            BasicText(state.customerName, style = typography.body)
        } else {
            // The field shows state.customerName, so typed text appears only after setCustomer
            // updates the state that flows back into this card.
            Field(
                label = salesStrings.customer,
                value = state.customerName,
                onValueChange = { v -> viewModel.setCustomer(v) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The whole bordered column toggles open, so tapping the header or the message text
        // expands or collapses it.
        Column(
            modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                .border(1.dp, colors.rule, RoundedCornerShape(6.dp))
                .clickable { open = !open },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("user", size = 14.dp, color = colors.muted)
                BasicText(salesStrings.pickFromAddressBook, style = typography.small)
                // The chevron mirrors open: up while expanded, down while collapsed.
                Icon(if (open) "chevUp" else "chevDown", size = 13.dp, color = colors.muted)
            }
            if (open) {
                BasicText(
                    salesStrings.addressBookEmpty,
                    style = typography.small,
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp).fillMaxWidth(),
                )
                // Only the bottom corners are rounded, so this row sits flush at the bottom of the
                // bordered column.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .border(1.dp, colors.rule, RoundedCornerShape(0.dp, 0.dp, 6.dp, 6.dp))
                        .clickable { open = false; navigator.navigateTo(Screen.AddressBook) }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon("plus", size = 13.dp, color = colors.accent)
                    BasicText(salesStrings.addCustomerInAddressBook, style = typography.small.copy(color = colors.accent, fontWeight = FontWeight.Medium))
                }
            }
        }
    }
}
