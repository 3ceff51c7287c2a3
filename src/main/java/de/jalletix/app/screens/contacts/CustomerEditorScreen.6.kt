/*
 * Builds the form for creating or editing a contact, with a fixed top bar over a scrolling stack
 * of cards for transaction type, name, contact details and billing data. CustomerEditorBody reads
 * every input's text from the passed-in CustomerEditorUiState and sends each keystroke or toggle
 * to a matching setter on the view model, so what a field shows is always the state's current
 * value and an edit appears only once the caller recomposes with an updated state. Save and back
 * are passed straight to the caller's callbacks. LabeledField puts a small caption above each
 * input and is used for every text field here.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdSpacing
import de.jalletix.ui.theme.RdTheme

/**
 * Holds no form data of its own; the only remembered value is the scroll position, so all content
 * comes from state and all changes go through viewModel. The modifier applies to the outer column,
 * and insets are only forwarded to the top bar as its status bar inset.
 */
@Composable
private fun CustomerEditorBody(
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
    insets: WindowInsets,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = ContactsStrings
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper),
    ) {
        // A non-null customerId selects the edit title and null selects the create title. The save
        // action calls onSave directly, so nothing in this composable checks or blocks the input
        // before saving.
        CenterTopBar(
            title = if (state.customerId != null) s.editorTitleEdit else s.editorTitleCreate,
            onBack = onBack,
            actionLabel = s.actionSave,
            onAction = onSave,
            statusBar = insets,
        )
        // weight(1f) gives this column only the height left under the top bar, so the bar stays
        // put while the cards scroll. The weight also bounds the height, which verticalScroll
        // needs to work in a column.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RdSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RdSpacing.sectionGap),
        ) {
            // Whenever the state carries an error, it is shown above all cards, inside the
            // scrolling area, so it scrolls away with the content.
            if (state.error != null) {
                RdInlineError(text = state.error)
            }
            // When the tax role is Kleinunternehmer the whole transaction-type card is left out,
            // so isCustomer and isSupplier cannot be changed here and keep whatever values the
            // state already holds.
            if (!state.taxRole.isKleinunternehmer) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    BasicText(
                        text = s.cardTransactionType,
                        style = typography.sectionTitle.copy(color = colors.ink),
                    )
                    Spacer(Modifier.height(RdSpacing.titleToBody))
                    Column(verticalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap)) {
                        // The sales and purchases flags toggle on their own: each tap sends the
                        // negation of the value read at composition, so both, one or neither can
                        // be selected. For example, with isCustomer true a tap calls
                        // setIsCustomer(false).
                        SegmentedField(
                            label = s.fieldSales,
                            isSelected = state.isCustomer,
                            onToggle = { viewModel.setIsCustomer(!state.isCustomer) },
                        )
                        SegmentedField(
                            label = s.fieldPurchases,
                            isSelected = state.isSupplier,
                            onToggle = { viewModel.setIsSupplier(!state.isSupplier) },
                        )
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                BasicText(
                    text = if (state.isCompany) s.cardCompany else s.cardPerson,
                    style = typography.sectionTitle.copy(color = colors.ink),
                )
                Spacer(Modifier.height(RdSpacing.titleToBody))
                Column(verticalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap)) {
                    // Company and person act as a two-way choice and not as toggles. Each sends a
                    // fixed value, so tapping the option that is already selected sends the same
                    // value again, and since one reads isCompany and the other !isCompany, exactly
                    // one always shows as selected.
                    SegmentedField(
                        label = s.fieldCompany,
                        isSelected = state.isCompany,
                        onToggle = { viewModel.setIsCompany(true) },
                    )
                    SegmentedField(
                        label = s.fieldPerson,
                        isSelected = !state.isCompany,
                        onToggle = { viewModel.setIsCompany(false) },
                    )
                }
                Spacer(Modifier.height(RdSpacing.fieldGap))
                // Company mode adds the company name above the first and last name row, while
                // person mode shows only that row. Hiding the company name field does not by
                // itself change state.companyName.
                if (state.isCompany) {
                    LabeledField(
                        label = s.fieldCompanyName,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        RdTextField(
                            value = state.companyName,
                            onValueChange = { viewModel.setCompanyName(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(RdSpacing.fieldGap))
                    // The name row is the same in both branches: two equal-width fields aligned to
                    // their tops, so a taller label or field in one does not shift the other.
                    val personModifier = Modifier.fillMaxWidth()
                    Row(
                        modifier = personModifier,
                        horizontalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each name field gets weight(1f), so the two split the row's width evenly
                        // after the fieldGap spacing is taken out.
                        LabeledField(label = s.fieldFirstName, modifier = Modifier.weight(1f)) {
                            RdTextField(
                                value = state.firstName,
                                onValueChange = { viewModel.setFirstName(it) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        LabeledField(label = s.fieldLastName, modifier = Modifier.weight(1f)) {
                            RdTextField(
                                value = state.lastName,
                                onValueChange = { viewModel.setLastName(it) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                } else {
                    val personModifier = Modifier.fillMaxWidth()
                    Row(
                        modifier = personModifier,
                        horizontalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        LabeledField(label = s.fieldFirstName, modifier = Modifier.weight(1f)) {
                            RdTextField(
                                value = state.firstName,
                                onValueChange = { viewModel.setFirstName(it) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        LabeledField(label = s.fieldLastName, modifier = Modifier.weight(1f)) {
                            RdTextField(
                                value = state.lastName,
                                onValueChange = { viewModel.setLastName(it) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                BasicText(
                    text = s.cardContact,
                    style = typography.sectionTitle.copy(color = colors.ink),
                )
                // This card spaces its rows with fixed dp values (12 and 10) instead of RdSpacing
                // tokens, so changes to the theme's spacing do not affect it.
                Spacer(Modifier.height(12.dp))
                // Email and phone share one row with equal weights. For example, a row 300dp wide
                // loses 12dp to the gap, leaving 288dp, so each field gets 144dp.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LabeledField(label = s.fieldEmail, modifier = Modifier.weight(1f)) {
                        RdTextField(
                            value = state.email,
                            onValueChange = { viewModel.setEmail(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    LabeledField(label = s.fieldPhone, modifier = Modifier.weight(1f)) {
                        RdTextField(
                            value = state.phone,
                            onValueChange = { viewModel.setPhone(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The website sits on its own full-width row between the email/phone row and the
                // contact-person row.
                LabeledField(
                    label = s.fieldWebsite,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    RdTextField(
                        value = state.webUrl,
                        onValueChange = { viewModel.setWebUrl(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The contact person's name and email form a second two-column row, bound to
                    // their own state fields, separate from the main email above.
                    LabeledField(
                        label = s.fieldContactPersonName,
                        modifier = Modifier.weight(1f),
                    ) {
                        RdTextField(
                            value = state.contactPersonName,
                            onValueChange = { viewModel.setContactPersonName(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    LabeledField(
                        label = s.fieldContactPersonEmail,
                        modifier = Modifier.weight(1f),
                    ) {
                        RdTextField(
                            value = state.contactPersonEmail,
                            onValueChange = { viewModel.setContactPersonEmail(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                BasicText(
                    text = s.cardBilling,
                    style = typography.sectionTitle.copy(color = colors.ink),
                )
                Spacer(Modifier.height(RdSpacing.titleToBody))
                // The address field is bound to state.street and spans the full card width above
                // the postal code and country row.
                LabeledField(
                    label = s.fieldAddress,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    RdTextField(
                        value = state.street,
                        onValueChange = { viewModel.setStreet(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(RdSpacing.fieldGap))
                val addrRowModifier = Modifier.fillMaxWidth()
                Row(
                    modifier = addrRowModifier,
                    horizontalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    LabeledField(
                        label = s.fieldPostalCodeCity,
                        modifier = Modifier.weight(1f),
                    ) {
                        RdTextField(
                            value = state.postalCode,
                            onValueChange = { viewModel.setPostalCode(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    LabeledField(
                        label = s.fieldCountry,
                        modifier = Modifier.weight(1f),
                    ) {
                        // The country code is plain text passed to setCountryCode exactly as
                        // typed; this composable neither formats it nor restricts it to a list.
                        RdTextField(
                            value = state.countryCode,
                            onValueChange = { viewModel.setCountryCode(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Spacer(Modifier.height(RdSpacing.fieldGap))
                val addrRowModifier2 = Modifier.fillMaxWidth()
                Row(
                    modifier = addrRowModifier2,
                    horizontalArrangement = Arrangement.spacedBy(RdSpacing.fieldGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The VAT ID and tax number are shown for every contact, whatever the tax role
                    // or company/person choice, unlike the transaction-type card above.
                    LabeledField(
                        label = s.fieldVatId,
                        modifier = Modifier.weight(1f),
                    ) {
                        RdTextField(
                            value = state.vatId,
                            onValueChange = { viewModel.setVatId(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    LabeledField(
                        label = s.fieldTaxNumber,
                        modifier = Modifier.weight(1f),
                    ) {
                        RdTextField(
                            value = state.taxNumber,
                            onValueChange = { viewModel.setTaxNumber(it) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a caption in the overline style and soft ink colour, with the given content 6dp below it.
 * The caller's modifier is applied to the wrapping column, so a weight built in the caller's Row
 * reaches the Row's direct child and sizes the field correctly.
 */
@Composable
private fun LabeledField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BasicText(
            text = label,
            style = typography.overline.copy(color = colors.inkSoft),
        )
        // The content gets no scope or size from this function. Callers pass
        // Modifier.fillMaxWidth() to their text field so that it fills the column's width, which
        // the caller's modifier sets.
        content()
    }
}
