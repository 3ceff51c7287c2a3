/*
 * Renders the supplier editor page and binds its form fields to SupplierEditorViewModel: each
 * field reads its value from the shared SupplierEditorUiState and sends edits back through a
 * setter on the view model. On entry the screen calls load with the route's id and registers
 * shortcuts. It returns to the previous page once the state reports saved. Section composables
 * receive the theme typography and colors, the view model and the State object itself, so each
 * field reads state.value where it is drawn. Saving starts from the header button or the save
 * shortcut, and both are held back while the state says a save is running.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.ui.components.RdDropdown

/**
 * Full-page form for creating or editing a supplier: a header with back,
 * cancel and save actions, form cards on the left and a 340 dp side panel
 * on the right.
 */
@Composable
fun SupplierEditorScreen(route: Route.SupplierEditor) {
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<SupplierEditorViewModel>()
    // state is kept as a State object for the section composables. s delegates to it, so each read
    // of s, including reads inside click and shortcut lambdas, gets the value current at that
    // moment rather than the one from this composition.
    val state = viewModel.state.collectAsState()
    val s by state
    val colors = RdTheme.colors
    val type = RdTheme.typography

    // The first argument is a lambda that opens a blank editor through a fresh SupplierEditor
    // route. It is passed only when editing a stored supplier (route.id non-null) and is null for
    // a new one. The second starts a save unless s reports one is already running.
    RegisterShortcuts(
        if (route.id != null) ({ navigator.push(Route.SupplierEditor()) }) else null,
        { if (!s.saving) viewModel.save() },
    )

    // Runs on first composition and again whenever route.id changes; for a new supplier the null
    // id is passed through as is.
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    // Keyed on saved, so it runs again when the flag changes; the inner check stops the initial
    // false value from navigating, and true pops this page.
    LaunchedEffect(s.saved) { if (s.saved) navigator.back() }
    // Once a stored record is loaded, show its name in the route label.
    LaunchedEffect(s.loading, s.supplierId) {
        // Keys are loading and supplierId only, so typing in the name field does not rename the
        // route. A label is taken only after loading, before a save, for a record with a non-null
        // supplierId and a non-blank name. Example: loading ends with a supplierId and the name
        // "Baustoffe Nord", and the route is replaced by a copy labelled "Baustoffe Nord".
        val label = s.name.takeIf { !s.loading && !s.saved && s.supplierId != null && it.isNotBlank() }
        // The equality check skips replace when the label already matches, so the replaced route
        // does not set off another replace.
        if (label != null && route.displayLabel != label) {
            navigator.replace(route.copy(displayLabel = label))
        }
    }

    Column(modifier = Modifier.fillMaxSize().rdPagePadding()) {
        // Header: back button and title on the left; cancel and save are pushed to the right by
        // SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RdIconButton(
                    icon = "arrow_back",
                    onClick = { navigator.back() },
                    contentDescription = "Zurück",
                )
                // isNew picks between the title for a new supplier and the title for an edited
                // one.
                BasicText(
                    text = if (s.isNew) ContactsStrings.editorNewSupplierTitle else ContactsStrings.editorEditSupplierTitle,
                    style = type.editorTitle.copy(color = colors.ink),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel only navigates back; no save is triggered.
                SecondaryButton(ContactsStrings.editorCancel, onClick = { navigator.back() })
                // Disabled while saving, matching the guard in the save shortcut; the shortcut
                // hint comes from the theme's platform shortcuts.
                PrimaryButton(
                    label = ContactsStrings.editorSave,
                    onClick = { viewModel.save() },
                    shortcut = RdTheme.platform.shortcuts.save,
                    enabled = !s.saving,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Shown only when the state holds an error. Blank parts are dropped from why and action,
        // and the rest are joined with a space: a why of "Server not reachable" with a blank
        // action yields just that text, with what as the banner title.
        s.error?.let { err ->
            Banner(
                message = listOf(err.why, err.action).filter { it.isNotBlank() }.joinToString(" "),
                variant = RdBannerVariant.Error,
                title = err.what,
            )
            Spacer(Modifier.height(12.dp))
        }

        // The form column takes the width left over after the 340 dp panel and the 16 dp gap. It
        // scrolls on its own while the header and error banner stay fixed above.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Form cards (left)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the first duplicate is shown, and its reason and label fill the warning
                // text; any further duplicates are not displayed.
                if (s.duplicates.isNotEmpty()) {
                    val warning = s.duplicates.first()
                    Banner(
                        message = ContactsStrings.duplicateWarningBody(warning.reason, warning.label),
                        variant = RdBannerVariant.Warning,
                        title = ContactsStrings.duplicateWarningTitle,
                    )
                }

                // Cards appear top to bottom as basics, address, contact, tax, bank, defaults and
                // notes, each getting the same theme values, view model and state.
                Card { BasicsSection(type, colors, viewModel, state) }
                Card { cardAddressSection(type, colors, viewModel, state) }
                Card { cardContent(type, colors, viewModel, state) }
                Card { CardTaxSection(type, colors, viewModel, state) }
                Card { BankCardContent(type, colors, viewModel, state) }
                Card { defaultsCardContent(type, colors, viewModel, state) }
                Card { notesCardContent(type, colors, viewModel, state) }
            }

            // Side panel (340 dp)
            Column(modifier = Modifier.width(340.dp)) {
                // The overview gets no view model, since it only reads state.
                Card { overviewCardContent(type, colors, state) }
            }
        }
    }
}

/**
 * Stacks a muted caption 4 dp above the given content. The modifier sizes the whole column, which
 * is how rows give each field a weight or a fixed width.
 */
@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val c = RdTheme.colors
  val t = RdTheme.typography
  Column(modifier) {
    BasicText(label, style = t.caption.copy(color = c.muted))
    Spacer(Modifier.height(4.dp))
    content()
  }
}

// Ignores repeated save requests while a save is still running.
private fun saveUnlessSaving(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  if (!state.value.saving) {
    vm.save()
  }
}

/**
 * Basics card holding a single full-width name field.
 */
@Composable
private fun ColumnScope.BasicsSection(
  typography: RdTypography,
  colors: RdColors,
  vm: SupplierEditorViewModel,
  state: State<SupplierEditorUiState>,
) {
  BasicText(ContactsStrings.cardBasics, style = typography.sectionTitle.copy(color = colors.ink))
  Spacer(Modifier.height(12.dp))
  LabeledField(ContactsStrings.fieldName, Modifier.fillMaxWidth()) {
    val value = state.value.name
    // remember(vm) keeps one callback instance for as long as the view model stays the same,
    // instead of building a new lambda on each recomposition.
    val onChange = remember(vm) { { updated: String -> vm.setName(updated) } }
    RdTextField(value = value, onValueChange = onChange)
  }
}

/**
 * Reads the street from state at composition and forwards each edit to setStreet.
 */
@Composable
private fun StreetField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val value = state.value.street
  val onChange = remember(vm) { { updated: String -> vm.setStreet(updated) } }
  RdTextField(value = value, onValueChange = onChange)
}

/**
 * The postal code is handled as text and forwarded to setPostalCode as typed.
 */
@Composable
private fun PostalCodeField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val value = state.value.postalCode
  val onChange = remember(vm) { { updated: String -> vm.setPostalCode(updated) } }
  RdTextField(value = value, onValueChange = onChange)
}

// Address card: street on its own line, then postal code, city and country in one row.
@Composable
private fun ColumnScope.cardAddressSection(
    typography: RdTypography,
    colors: de.jalletix.ui.theme.RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardAddress, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    LabeledField(ContactsStrings.fieldStreet, Modifier.fillMaxWidth()) { StreetField(viewModel, state) }
    Spacer(Modifier.height(10.dp))
    // Postal code (120 dp) and country (100 dp) have fixed widths, and the city takes the
    // remaining width through its weight.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(ContactsStrings.fieldPostalCode, Modifier.width(120.dp)) {
            PostalCodeField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldCity, Modifier.weight(1f)) { cityField(viewModel, state) }
        LabeledField(ContactsStrings.fieldCountry, Modifier.width(100.dp)) {
            countryCodeField(viewModel, state)
        }
    }
}

/**
 * Current city from state; edits go to setCity through a callback remembered per view model.
 */
@Composable
private fun cityField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = state.value
    val onChange = remember(viewModel) { { it: String -> viewModel.setCity(it) } }
    RdTextField(value = v.city, onValueChange = onChange)
}

/**
 * Forwards the text unchanged to setCountryCode; no length or case check happens here.
 */
private fun countryCodeChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setCountryCode(it)
}

/**
 * The remembered callback routes each edit through countryCodeChanged.
 */
@Composable
private fun countryCodeField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = state.value
    val onChange = remember(viewModel) { { it: String -> countryCodeChanged(viewModel, it) } }
    RdTextField(value = v.countryCode, onValueChange = onChange)
}

private fun emailChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setEmail(it)
}

/**
 * Edits pass through emailChanged to setEmail as typed, without any validation here.
 */
@Composable
private fun emailField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = state.value
    val onChange = remember(viewModel) { { it: String -> emailChanged(viewModel, it) } }
    RdTextField(value = v.email, onValueChange = onChange)
}

private fun phoneChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setPhone(it)
}

// Contact card of the supplier editor: its heading and the email, phone and
// website fields, plus the VAT ID and tax number fields.

@Composable
private fun ColumnScope.cardContent(
    typography: RdTypography,
    colors: RdColors,
    vm: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(
        ContactsStrings.cardContact,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))
    // Email and phone share a row with equal weights; the website gets its own full-width line
    // below.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldEmail, Modifier.weight(1f)) { emailField(vm, state) }
        LabeledField(ContactsStrings.fieldPhone, Modifier.weight(1f)) { phoneField(vm, state) }
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(ContactsStrings.fieldWebsite, Modifier.fillMaxWidth()) { websiteField(vm, state) }
}

/**
 * Unlike the remembered callbacks above, this lambda is built anew on each composition; it
 * forwards straight to setPhone.
 */
@Composable
private fun phoneField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.phone, onValueChange = { vm.setPhone(it) })
}

/**
 * Edits go to setWebsite as typed.
 */
@Composable
private fun websiteField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.website, onValueChange = { vm.setWebsite(it) })
}

/**
 * Edits go to setVatId unchanged; the format is not checked here.
 */
@Composable
private fun vatIdField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.vatId, onValueChange = { vm.setVatId(it) })
}

/**
 * Edits go to setTaxNumber unchanged.
 */
@Composable
private fun taxNumberField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.taxNumber, onValueChange = { vm.setTaxNumber(it) })
}

// Tax card: section title, then VAT id, tax number and payment terms side by side in one row.
@Composable
private fun ColumnScope.CardTaxSection(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: androidx.compose.runtime.State<SupplierEditorUiState>,
) {
    BasicText(
        ContactsStrings.cardTax,
        style = typography.sectionTitle.copy(color = colors.ink)
    )
    Spacer(Modifier.height(12.dp))
    // VAT id and tax number split the free width evenly; payment terms keep a fixed 160 dp.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldVatId, modifier = Modifier.weight(1f)) {
            vatIdField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldTaxNumber, modifier = Modifier.weight(1f)) {
            taxNumberField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldPaymentTerms, modifier = Modifier.width(160.dp)) {
            paymentTermsDaysField(viewModel, state)
        }
    }
}

// Bank detail fields, each bound to the matching view model property.
@Composable
private fun ibanField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = state.value.iban
    val onChange = remember(viewModel) { { s: String -> viewModel.setIban(s) } }
    RdTextField(value = v, onValueChange = onChange)
}

/**
 * Edits go to setBic as typed.
 */
@Composable
private fun bicField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = state.value.bic
    val onChange = remember(viewModel) { { s: String -> viewModel.setBic(s) } }
    RdTextField(value = v, onValueChange = onChange)
}

@Composable
private fun bankNameField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = state.value.bankName
    val onChange = remember(viewModel) { { s: String -> viewModel.setBankName(s) } }
    RdTextField(value = v, onValueChange = onChange)
}

/**
 * Works on the text property paymentTermsDaysText rather than a number, so whatever is typed
 * reaches setPaymentTermsDaysText as a string.
 */
@Composable
private fun paymentTermsDaysField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = state.value.paymentTermsDaysText
    val onChange = remember(viewModel) {
        { s: String -> viewModel.setPaymentTermsDaysText(s) }
    }
    RdTextField(value = v, onValueChange = onChange)
}

/** Card with the supplier's default booking account and default VAT rate. */
@Composable
private fun ColumnScope.defaultsCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardDefaults, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // Fixed widths: 240 dp for the account picker and 200 dp for the tax code picker.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(ContactsStrings.fieldDefaultAccount, modifier = Modifier.width(240.dp)) {
            DefaultExpenseAccountField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldVatDefault, modifier = Modifier.width(200.dp)) {
            VatDefaultTaxCodeField(viewModel, state)
        }
    }
}

/** Card with the free-text notes field. */
@Composable
private fun ColumnScope.notesCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardNotes, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // The setter is passed as a method reference, so each edit goes directly to setNotes.
    RdTextField(state.value.notes, onValueChange = viewModel::setNotes, modifier = Modifier.fillMaxWidth())
}

/** Overview card showing the supplier number. */
@Composable
private fun ColumnScope.overviewCardContent(
    typography: RdTypography,
    colors: RdColors,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.overviewTitle, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(10.dp))
    // A non-null supplierNumber is formatted by overviewNumber; null falls through to the fixed
    // text below.
    val number = state.value.supplierNumber?.let { ContactsStrings.overviewNumber(it) }
        // A new supplier gets its number when it is saved.
        ?: "wird bei Speichern vergeben"
    BasicText(number, style = typography.small.copy(color = colors.muted))
}

/**
 * Bank card: heading, then IBAN, BIC and bank name in one row.
 */
@Composable private fun ColumnScope.BankCardContent(typography: RdTypography, colors: RdColors, viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  BasicText(
    text = ContactsStrings.cardBank,
    style = typography.sectionTitle.copy(color = colors.ink),
  )
  Spacer(Modifier.height(12.dp))
  // IBAN and bank name share the free width evenly; the BIC is fixed at 140 dp.
  Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
    LabeledField(label = ContactsStrings.fieldIban, modifier = Modifier.weight(1F)) {
      ibanField(viewModel, state)
    }
    LabeledField(label = ContactsStrings.fieldBic, modifier = Modifier.width(140.dp)) {
      bicField(viewModel, state)
    }
    LabeledField(label = ContactsStrings.fieldBankName, modifier = Modifier.weight(1F)) {
      bankNameField(viewModel, state)
    }
  }
}

@Composable private fun DefaultExpenseAccountField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  // The selection is looked up by id among the loaded accounts. A null id, or one not in the list,
  // gives null, the same value as the blank first entry.
  val selected = run {
    val editorState = state.value
    editorState.accounts.firstOrNull { account -> account.id == editorState.defaultExpenseAccountId }
  }
  // A leading null entry lets the user clear the selection.
  val items = run {
    val editorState = state.value
    listOf<AccountOption?>(null).plus(editorState.accounts)
  }
  // Picking the blank entry passes null to setDefaultExpenseAccountId and clears the default.
  // Example: accounts with ids 1 and 2 and id 2 stored give items [null, account 1, account 2]
  // with account 2 selected.
  val onSelected = remember(viewModel) { { it: AccountOption? -> viewModel.setDefaultExpenseAccountId(it?.id) } }
  RdDropdown(
    selected = selected,
    options = items,
    onSelect = onSelected,
    label = remember {
      { option: AccountOption? ->
        if (option != null) {
          // Number and name are joined by a space, so number 100 and name Rent give "100 Rent".
          option.number + " " + option.name
        } else {
          "—"
        }
      }
    },
  )
}

/**
 * Works like the account picker, but over taxCodes and vatDefaultTaxCodeId, and options are
 * labelled by name only.
 */
@Composable private fun VatDefaultTaxCodeField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val selected = run {
    val editorState = state.value
    editorState.taxCodes.firstOrNull { taxCode -> taxCode.id == editorState.vatDefaultTaxCodeId }
  }
  // A leading null entry lets the user clear the selection.
  val items = run {
    val editorState = state.value
    listOf<TaxCodeOption?>(null).plus(editorState.taxCodes)
  }
  // Choosing the blank entry stores null through setVatDefaultTaxCodeId.
  val onSelected = remember(viewModel) { { it: TaxCodeOption? -> viewModel.setVatDefaultTaxCodeId(it?.id) } }
  RdDropdown(
    selected = selected,
    options = items,
    onSelect = onSelected,
    label = remember {
      { option: TaxCodeOption? ->
        option?.name ?: "—"
      }
    },
  )
}
