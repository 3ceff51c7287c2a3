/*
 * Lays out the customer editor as one scrolling column of five full-width cards, each filled by a
 * section composable. Every section reads its values from the passed state and sends each edit
 * straight to a view model setter, holding no state of its own. The screen redraws from the new
 * state the view model produces. The tax card's fields depend on the chosen tax handling.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Customer editor – stateless UI over [CustomerEditorViewModel]: identity, addresses,
 * VAT/tax identifiers, payment terms, tax handling, notes and an overview.
 */
@Composable
fun CustomerEditorBody(
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
    navigator: Navigator,
) {
    // The modifier order matters: scroll comes before padding, so the 40dp inset sits inside the
    // scrolling area and moves with the content rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            identitySection(viewModel, state)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            addressesSection(viewModel, state)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            taxSection(viewModel, state)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            NotesSection(viewModel, state)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            // Only this card gets no view model, so it can display state but never change it.
            OverviewSection(state)
        }
    }
}

/**
 * Extends ColumnScope so its title, spacers and fields stack directly in the calling card. Each
 * field shows the current state value and forwards every change as-is to the matching setter.
 */
@Composable
private fun ColumnScope.taxSection(
    viewModel: CustomerEditorViewModel,
    state: CustomerEditorUiState,
) {
    val typography = LocalRdTypography.current
    val colors = LocalRdColors.current
    BasicText(ContactsStrings.cardTax, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // VAT ID and tax number split the leftover width equally while payment terms stays fixed. For
    // example, a 500dp row gives 500 - 160 - 2×12 = 316dp, so each weighted field gets 158dp.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldVatId, Modifier.weight(1f)) {
            RdTextField(
                value = state.vatId,
                onValueChange = { viewModel.setVatId(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LabeledField(ContactsStrings.fieldTaxNumber, Modifier.weight(1f)) {
            RdTextField(
                value = state.taxNumber,
                onValueChange = { viewModel.setTaxNumber(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The number of days is held and edited as text through the same text field as the other
        // entries.
        LabeledField(ContactsStrings.fieldPaymentTerms, Modifier.width(160.dp)) {
            RdTextField(
                value = state.paymentTermsDays,
                onValueChange = { viewModel.setPaymentTermsDays(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(ContactsStrings.fieldTaxHandling, Modifier.width(260.dp)) {
        TaxHandlingSelector(
            selected = state.taxHandling,
            onSelect = { viewModel.setTaxHandling(it) },
        )
    }
    // The Leitweg-ID is only asked for when invoicing public clients via XRechnung.
    if (state.taxHandling == TaxHandling.PUBLIC_XRECHNUNG) {
        // The spacer sits inside the condition, so a hidden field leaves no extra gap. Switching
        // away only hides the field, and nothing here clears leitwegId.
        Spacer(Modifier.height(10.dp))
        LabeledField(ContactsStrings.fieldLeitwegId, Modifier.width(220.dp)) {
            RdTextField(
                value = state.leitwegId,
                onValueChange = { viewModel.setLeitwegId(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // Tags are edited as one free-text value spanning the card's full width.
    LabeledField(ContactsStrings.fieldTags, Modifier.fillMaxWidth()) {
        RdTextField(
            value = state.tags,
            onValueChange = { viewModel.setTags(it) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
