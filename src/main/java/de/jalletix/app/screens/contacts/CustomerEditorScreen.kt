/*
 * Renders the customer editor as a stateless Compose screen over CustomerEditorViewModel.
 * CustomerEditorScreen gets the navigator and view model through Koin, collects the view model's
 * state and hands that snapshot, the view model and the navigator to CustomerEditorBody. Each card
 * reads its field values from the snapshot and sends every edit back through a view model setter,
 * so the value given to a field always comes from the view model's latest state. Saving can start
 * from the header button or the registered shortcut, and the state's saved flag then drives the
 * navigation back.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import de.jalletix.domain.contacts.ContactType
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import androidx.compose.foundation.layout.ColumnScope
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.domain.contacts.TaxHandling
import androidx.compose.foundation.layout.padding
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

// Composable entry point of the customer editor: wires up the navigator and
// view model, registers shortcuts and runs the effects that load the customer,
// navigate back once saved and keep the route's display label in sync.
@Composable
fun CustomerEditorScreen(route: Route.CustomerEditor) {
    val navigator: Navigator = koinInject()
    val viewModel: CustomerEditorViewModel = koinViewModel()
    // The `by` delegate reads the latest collected value, so each new state the view model
    // publishes recomposes this screen and everything below it.
    val state by viewModel.state.collectAsState()
    // Opening a fresh editor is only offered while an existing customer is shown.
    val onNew = if (route.id != null) remember(navigator) { { navigator.push(Route.CustomerEditor()) } } else null
    // Unlike onNew, this callback is rebuilt on every recomposition and is always non-null, so the
    // save shortcut is registered for new and existing customers alike.
    val onSave = { viewModel.save() }
    RegisterShortcuts(onNew, onSave)
    // Keyed on route.id, the load runs when the screen enters composition and again whenever the
    // route's id changes; for a new customer the id passed is null.
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    // Keyed on saved, this runs on entry and on every change of the flag; the check makes only a
    // true value pop the screen.
    LaunchedEffect(state.saved) { if (state.saved) navigator.back() }
    // Keyed on loading and customerId only, so edits to the name fields do not retitle the route
    // while typing; the state read inside is the snapshot from the recomposition that launched the
    // effect.
    LaunchedEffect(state.loading, state.customerId) {
        val displayName = state.displayName.takeIf {
            // A label is taken only for a loaded, not yet saved, existing customer with a
            // non-blank name. For example, loading false, saved false, customerId set and
            // displayName "Acme" yields "Acme"; a null customerId or a blank name yields null and
            // the route is left alone.
            !state.loading && !state.saved && state.customerId != null && it.isNotBlank()
        }
        // Comparing with the current label skips the replace when it already matches, so a later
        // run of the effect with the same name does nothing.
        if (displayName != null && route.displayLabel != displayName) {
            navigator.replace(route.copy(displayLabel = displayName))
        }
    }
    // The body gets the snapshot, view model and navigator; all effects and shortcut registration
    // stay in this function.
    CustomerEditorBody(state, viewModel, navigator)
}

/**
 * Lays out header, optional error banner, a scrolling main column and a sidebar from one state
 * snapshot; every action it offers is forwarded to the view model or the navigator.
 */
@Composable
fun CustomerEditorBody(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(Modifier.fillMaxSize().rdPagePadding()) {
        // Kopfzeile
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow and Cancel both call navigator::back and neither calls save, so
                // leaving this way writes nothing through the view model.
                RdIconButton(icon = "arrow_back", onClick = navigator::back, contentDescription = "Zurück")
                BasicText(
                    if (state.isNew) ContactsStrings.editorNewCustomerTitle else ContactsStrings.editorEditCustomerTitle,
                    style = typography.editorTitle.copy(color = colors.ink),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(
                    label = ContactsStrings.editorCancel,
                    onClick = navigator::back,
                )
                PrimaryButton(
                    label = ContactsStrings.editorSave,
                    onClick = viewModel::save,
                    shortcut = RdTheme.platform.shortcuts.save,
                    enabled = !state.saving,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Shown only when state.error is non-null: what becomes the title, and why and action are
        // joined with one space after blank parts are dropped. For example why "Network
        // unreachable." with a blank action gives just "Network unreachable." with no trailing
        // space; both blank gives an empty message.
        state.error?.let { error ->
            Banner(
                message = listOf(error.why, error.action).filter(String::isNotBlank).joinToString(" "),
                variant = RdBannerVariant.Error,
                title = error.what,
            )
            // The gap exists only together with the banner, so without an error the content starts
            // right after the 20dp spacer.
            Spacer(Modifier.height(12.dp))
        }

        // The main column takes the width left over via weight(1f) and scrolls vertically on its
        // own; the sidebar keeps a fixed 340dp and has no scroll modifier.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hauptspalte
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the first duplicate is shown: with two matches, the banner uses the first
                // entry's reason and label and the second is not mentioned.
                if (state.duplicates.isNotEmpty()) {
                    val first = state.duplicates.first()
                    Banner(
                        message = ContactsStrings.duplicateWarningBody(first.reason, first.label),
                        variant = RdBannerVariant.Warning,
                        title = ContactsStrings.duplicateWarningTitle,
                    )
                }
                // These card contents are ColumnScope extensions, which compiles only because
                // Card's content lambda supplies a ColumnScope receiver; the order here is the
                // on-screen order.
                Card { BasicsCardContent(typography, colors, state, viewModel) }
                Card { AddressCard(typography, colors, state, viewModel) }
                Card { ContactCard(typography, colors, state, viewModel) }
                Card { TaxCard(typography, colors, state, viewModel) }
                Card { NotesSection(viewModel, state) }
            }

            // Seitenleiste
            Column(Modifier.width(340.dp), verticalArrangement = Arrangement.Top) {
                // The sidebar holds only the overview card.
                Card { OverviewSection(state) }
            }
        }
    }
}

/**
 * Stacks a caption-styled label over the field with a 4dp gap; the modifier goes on the wrapping
 * column, so a caller's width or weight sizes label and field together.
 */
@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(modifier) {
        BasicText(label, style = typography.caption.copy(color = colors.muted))
        Spacer(Modifier.height(4.dp))
        content()
    }
}

/**
 * Every ContactType entry is offered; the label maps COMPANY to the company text and any other
 * entry to the person text.
 */
@Composable
private fun TypeDropdownField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdDropdown(
        selected = state.type,
        options = ContactType.entries,
        onSelect = { viewModel.setType(it) },
        label = { if (it == ContactType.COMPANY) ContactsStrings.typeCompany else ContactsStrings.typePerson },
    )
}

/**
 * Like the two name fields below, this builds a new lambda on each recomposition and forwards the
 * raw text to the setter.
 */
@Composable
private fun CompanyNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.companyName, { viewModel.setCompanyName(it) })
}

@Composable
private fun FirstNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.firstName, { viewModel.setFirstName(it) })
}

@Composable
private fun LastNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.lastName, { viewModel.setLastName(it) })
}

@Composable
private fun ColumnScope.BasicsCardContent(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    BasicText(
        ContactsStrings.cardBasics,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))
    // The type dropdown is held to 180dp instead of the full card width.
    LabeledField(ContactsStrings.fieldContactType, Modifier.width(180.dp)) {
        TypeDropdownField(state, viewModel)
    }
    Spacer(Modifier.height(10.dp))
    // Companies get a single name field, persons first and last name side by side.
    if (state.type == ContactType.COMPANY) {
        LabeledField(ContactsStrings.fieldCompanyName, Modifier.fillMaxWidth()) {
            CompanyNameField(state, viewModel)
        }
    } else {
        // Both name fields get weight 1f, so they split the row's width equally after the 12dp
        // gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LabeledField(ContactsStrings.fieldFirstName, Modifier.weight(1f)) {
                FirstNameField(state, viewModel)
            }
            LabeledField(ContactsStrings.fieldLastName, Modifier.weight(1f)) {
                LastNameField(state, viewModel)
            }
        }
    }
}

/**
 * Passes the setter as a bound method reference, so each edit goes straight to viewModel.setStreet
 * with the raw text.
 */
@Composable
private fun StreetField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.street,
        onValueChange = viewModel::setStreet,
    )
}

@Composable
private fun PostalCodeField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.postalCode,
        onValueChange = viewModel::setPostalCode,
    )
}

@Composable
private fun CityField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.city,
        onValueChange = viewModel::setCity,
    )
}

@Composable
private fun CountryCodeField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.countryCode,
        onValueChange = viewModel::setCountryCode,
    )
}

// Address card content: street on its own line, then postal code, city and country in one row.
@Composable
private fun ColumnScope.AddressCard(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    BasicText(ContactsStrings.cardAddress, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    LabeledField(label = ContactsStrings.fieldStreet, modifier = Modifier.fillMaxWidth()) {
        // remember keyed on viewModel keeps one callback instance per view model; this works
        // because the lambda captures only viewModel and no state values.
        RdTextField(
            value = state.street,
            onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setStreet(it) } },
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Postal code gets 120dp and country 100dp, and the city field takes whatever width
        // remains between them.
        LabeledField(label = ContactsStrings.fieldPostalCode, modifier = Modifier.width(120.dp)) {
            RdTextField(
                value = state.postalCode,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setPostalCode(it) } },
            )
        }
        LabeledField(label = ContactsStrings.fieldCity, modifier = Modifier.weight(1f)) {
            RdTextField(
                value = state.city,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setCity(it) } },
            )
        }
        LabeledField(label = ContactsStrings.fieldCountry, modifier = Modifier.width(100.dp)) {
            // The country code is shown and forwarded as typed; no case or length handling happens
            // here.
            RdTextField(
                value = state.countryCode,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setCountryCode(it) } },
            )
        }
    }
}

// Contact card field contents; each reads its value from the state and writes changes through the view model.
@Composable
private fun EmailFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    // The same remember pattern as the address card: one cached setter callback per view model.
    RdTextField(state.email, remember<(String) -> Unit>(viewModel) { { viewModel.setEmail(it) } })
}

@Composable
private fun PhoneFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.phone, remember<(String) -> Unit>(viewModel) { { viewModel.setPhone(it) } })
}

@Composable
private fun WebsiteFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.website, remember<(String) -> Unit>(viewModel) { { viewModel.setWebsite(it) } })
}

@Composable
private fun ContactPersonNameFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        state.contactPersonName,
        remember<(String) -> Unit>(viewModel) { { viewModel.setContactPersonName(it) } },
    )
}

@Composable
private fun ContactPersonEmailFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        state.contactPersonEmail,
        remember<(String) -> Unit>(viewModel) { { viewModel.setContactPersonEmail(it) } },
    )
}

@Composable
private fun VatIdField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.vatId,
        onValueChange = { vm.setVatId(it) },
    )
}

@Composable
private fun TaxNumberField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.taxNumber,
        onValueChange = { vm.setTaxNumber(it) },
    )
}

@Composable
private fun PaymentTermsField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    // The field edits the text form of the payment terms, so any input, including non-digits,
    // reaches setPaymentTermsDaysText unchanged; no parsing happens in this function.
    RdTextField(
        value = state.paymentTermsDaysText,
        onValueChange = { vm.setPaymentTermsDaysText(it) },
    )
}

@Composable
private fun TaxHandlingField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    // Offers every TaxHandling entry, each labelled through taxHandlingLabel; picking one also
    // decides in TaxCard whether the Leitweg-ID field appears.
    RdDropdown(
        selected = state.taxHandling,
        options = TaxHandling.entries,
        onSelect = { vm.setTaxHandling(it) },
        label = { taxHandlingLabel(it) },
    )
}

@Composable
private fun LeitwegIdField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.leitwegId,
        onValueChange = { vm.setLeitwegId(it) },
    )
}

@Composable
private fun TagsField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    // Tags are edited as one free text; the placeholder shows the comma-separated form, and no
    // splitting happens here.
    RdTextField(
        value = state.tagsText,
        onValueChange = { vm.setTagsText(it) },
        placeholder = "Tag 1, Tag 2",
    )
}

/**
 * Customer editor – stateless UI over [CustomerEditorViewModel]: identity, addresses,
 * VAT/tax identifiers, payment terms, tax handling, notes and an overview.
 */

@Composable
private fun ColumnScope.NotesSection(
    viewModel: CustomerEditorViewModel,
    state: CustomerEditorUiState,
) {
    // Unlike the other cards, the theme is read from the composition locals here rather than
    // passed in as parameters.
    val typography = LocalRdTypography.current
    val colors = LocalRdColors.current
    BasicText(ContactsStrings.cardNotes, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    RdTextField(
        value = state.notes,
        onValueChange = { viewModel.setNotes(it) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ColumnScope.OverviewSection(state: CustomerEditorUiState) {
    val typography = LocalRdTypography.current
    val colors = LocalRdColors.current
    BasicText(ContactsStrings.overviewTitle, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(10.dp))
    // A null customerNumber falls back to a fixed German placeholder rather than a ContactsStrings
    // entry. So this line stays German whatever the ContactsStrings language is.
    val number = state.customerNumber?.let(ContactsStrings::overviewNumber) ?: "wird bei Speichern vergeben"
    BasicText(number, style = typography.small.copy(color = colors.muted))
}

// Contact card: e-mail, phone, website and the one contact person.
@Composable
private fun ColumnScope.ContactCard(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    BasicText(ContactsStrings.cardContact, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // E-mail and phone share one row with equal weights; the website gets its own full-width line
    // below.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldEmail, Modifier.weight(1f)) { EmailFieldContent(state, viewModel) }
        LabeledField(ContactsStrings.fieldPhone, Modifier.weight(1f)) { PhoneFieldContent(state, viewModel) }
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(ContactsStrings.fieldWebsite, Modifier.fillMaxWidth()) { WebsiteFieldContent(state, viewModel) }
    Spacer(Modifier.height(10.dp))
    // The contact person's name and e-mail share one row with equal weights.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldContactPersonName, Modifier.weight(1f)) { ContactPersonNameFieldContent(state, viewModel) }
        LabeledField(ContactsStrings.fieldContactPersonEmail, Modifier.weight(1f)) { ContactPersonEmailFieldContent(state, viewModel) }
    }
}

// Tax card: VAT ID, tax number, payment terms, tax handling, the Leitweg-ID for public clients, and tags.
@Composable
private fun ColumnScope.TaxCard(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    BasicText(ContactsStrings.cardTax, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldVatId, Modifier.weight(1f)) { VatIdField(state, viewModel) }
        LabeledField(ContactsStrings.fieldTaxNumber, Modifier.weight(1f)) { TaxNumberField(state, viewModel) }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Payment terms get a fixed 160dp and tax handling takes the rest of the row.
        LabeledField(ContactsStrings.fieldPaymentTerms, Modifier.width(160.dp)) { PaymentTermsField(state, viewModel) }
        LabeledField(ContactsStrings.fieldTaxHandling, Modifier.weight(1f)) { TaxHandlingField(state, viewModel) }
    }
    // The Leitweg-ID field is drawn only for PUBLIC_XRECHNUNG; switching to another handling hides
    // it, but nothing here clears state.leitwegId.
    if (state.taxHandling == TaxHandling.PUBLIC_XRECHNUNG) {
        Spacer(Modifier.height(10.dp))
        LabeledField(ContactsStrings.fieldLeitwegId, Modifier.fillMaxWidth()) { LeitwegIdField(state, viewModel) }
    }
    Spacer(Modifier.height(10.dp))
    // Tags are always shown, whatever the tax handling.
    LabeledField(ContactsStrings.fieldTags, Modifier.fillMaxWidth()) { TagsField(state, viewModel) }
}
