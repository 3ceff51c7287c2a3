package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the customer card: the customer label with its change action and popup menu
// (hidden once the document is finalized), the customer name and number, and the optional
// address and tax lines.
@Composable
private fun ColumnScope.CustomerCardBody(
    state: SalesEditorUiState,
    colors: RdColors,
    typography: RdTypography,
    open: MutableState<Boolean>,
    navigator: Navigator,
    viewModel: SalesEditorViewModel
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // SpaceBetween pushes the change link to the right edge, opposite the label.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                salesStrings.customerLabel,
                style = typography.overline.copy(color = colors.muted)
            )
            // Once the document is finalized, the change action and its menu are not composed at
            // all, so the customer can no longer be switched from here.
            if (!state.isFinalized) {
                // The label and the popup share this Box, so the menu is positioned relative to
                // the change link.
                Box(contentAlignment = Alignment.TopStart) {
                    BasicText(
                        salesStrings.changeCustomerLabel,
                        modifier = Modifier.rdClickable({ open.value = true }),
                        style = typography.small.copy(
                            color = colors.accentText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    SalesPopupMenu(
                        expanded = open.value,
                        onDismiss = { open.value = false },
                        menuWidth = 260.dp,
                        alignEnd = true
                    ) {
                        // The popup content gets the same open state that the link sets and the
                        // menu's dismiss clears.
                        CustomerCardPopupContent(
                            state = state,
                            colors = colors,
                            typography = typography,
                            navigator = navigator,
                            viewModel = viewModel,
                            open = open
                        )
                    }
                }
            }
        }
        // The name sits at the left and the customer number at the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                state.customerName,
                style = typography.cardTitle.copy(
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            BasicText(
                state.customerNumber,
                style = typography.mono
                    .copy(color = colors.muted, fontSize = 11.5.sp)
            )
        }
        // Blank addresses are skipped entirely, so the column's 8 dp spacing adds no empty gap for
        // a missing line.
        if (state.customerAddress.isNotBlank()) {
            BasicText(
                state.customerAddress,
                style = typography.small.copy(
                    color = colors.text2,
                    fontSize = 12.5.sp,
                    lineHeight = 18.75.sp
                )
            )
        }
        // Like the address, a blank tax line is left out rather than rendered empty.
        if (state.customerTaxLine.isNotBlank()) {
            BasicText(
                state.customerTaxLine,
                style = typography.caption
                    .copy(color = colors.muted, fontSize = 12.sp)
            )
        }
    }
}
