/*
 * Draws the journal filter card. Each control reads its value from JournalUiState and passes edits
 * straight to a JournalViewModel setter, so the panel holds no state of its own and redraws from
 * whatever state it is given. The APPLY button calls refresh and RESET calls resetFilters. For
 * account type, an empty string stands for "all".
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Card
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun FilterPanel(state: JournalUiState, viewModel: JournalViewModel) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BasicText("Filter", style = t.headline.copy(color = c.fg))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LabeledField("Search") {
                    // The decoration box shows a muted "Search" placeholder only while
                    // state.search is empty. It still calls inner() in every case, because without
                    // that call the typed text and the cursor would not be drawn.
                    BasicTextField(
                        value = state.search,
                        onValueChange = viewModel::setSearch,
                        singleLine = true,
                        textStyle = t.input.copy(color = c.fg),
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(c.accent),
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(c.bgSoft).border(1.dp, c.border, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
                        decorationBox = { inner ->
                            if (state.search.isEmpty()) BasicText("Search", style = t.input.copy(color = c.muted))
                            inner()
                        },
                    )
                }
                Kbd()
            }
            LabeledField("Journal") {
                Row(modifier = Modifier.clip(RoundedCornerShape(6.dp)).border(1.dp, c.border, RoundedCornerShape(6.dp))) {
                    // There is one segment per JournalType, in declaration order. Each has weight
                    // 1f, so the segments split the row equally, for example a third each for
                    // three values. Tapping the selected segment selects it again and does not
                    // clear it.
                    JournalType.values().forEachIndexed { i, jt ->
                        val seg = Modifier.weight(1f).then(if (state.journal == jt) Modifier.background(c.accent) else Modifier).clickable { viewModel.setJournal(jt) }.padding(vertical = 8.dp)
                        // The selected journal is drawn in the background color on an accent
                        // fill, which sets it apart from the others.
                        BasicText(jt.name, style = t.input.copy(color = if (state.journal == jt) c.bg else c.fg), modifier = seg)
                        // A divider goes between segments but not after the last one. With three
                        // values lastIndex is 2, so dividers follow i = 0 and i = 1 only.
                        if (i < JournalType.values().lastIndex) Box(Modifier.width(1.dp).height(22.dp).background(c.border))
                    }
                }
            }
            // These plain inputs hand the raw string to their setter on every edit.
            LabeledField("Account #") { MonoInput(state.accountNumber, viewModel::setAccountNumber) }
            LabeledField("Account name") { MonoInput(state.accountName, viewModel::setAccountName) }
            LabeledField("Contact #") { MonoInput(state.contactNumber, viewModel::setContactNumber) }
            LabeledField("Account type") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping an active pill sends "" and so clears the filter. Pressing
                    // "customer" twice goes from "customer" to "", and the "all" pill then lights
                    // up.
                    listOf("customer", "supplier").forEach { ty ->
                        Pill(ty, active = state.accountType == ty, onClick = { viewModel.setAccountType(if (state.accountType == ty) "" else ty) })
                    }
                    // "all" counts as active exactly when accountType is empty, and tapping it
                    // always sets the value to "".
                    Pill("all", active = state.accountType.isEmpty(), onClick = { viewModel.setAccountType("") })
                }
            }
            LabeledField("Tax code") { MonoInput(state.taxCode, viewModel::setTaxCode) }
            LabeledField("VAT account") { MonoInput(state.vatAccount, viewModel::setVatAccount) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The From and To dates go to separate setters, and nothing here checks their
                // order against each other.
                LabeledField("From") { DateInput(state.dateFrom, viewModel::setDateFrom) }
                LabeledField("To") { DateInput(state.dateTo, viewModel::setDateTo) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each checkbox sends the negation of its current flag. The two flags are
                // independent, so both or neither may be set.
                CheckboxDot(state.openItems) { viewModel.setOpenItems(!state.openItems) }
                BasicText("OPEN ITEMS", style = t.input.copy(color = c.fg))
                Spacer(Modifier.width(10.dp))
                CheckboxDot(state.closedItems) { viewModel.setClosedItems(!state.closedItems) }
                BasicText("CLOSED ITEMS", style = t.input.copy(color = c.fg))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only APPLY triggers refresh; RESET goes through resetFilters instead.
                RdButton("APPLY", onClick = viewModel::refresh, variant = ButtonVariant.accent, size = ButtonSize.sm)
                RdButton("RESET", onClick = viewModel::resetFilters, variant = ButtonVariant.ghost, size = ButtonSize.sm)
            }
        }
    }
}
