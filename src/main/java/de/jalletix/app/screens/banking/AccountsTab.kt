/*
 * Renders the bank accounts tab: a heading with the combined balance, a three-column grid of
 * account cards ending in an add tile, and a modal form for adding or editing an account. State
 * flows one way. AccountsTab collects AccountsUiState from the Koin-provided view model and passes
 * it down. Card buttons and form fields hold no local state; they report back through view-model
 * calls such as openNew, openEdit, setActive, update, save and closeForm. The dialog exists only
 * while state.form is non-null, so the view model alone decides when it opens and closes. Showing
 * an account's transactions first hands the account id to the view model, then switches the route
 * to the Transactions tab.
 */
package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.DashedButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import de.jalletix.ui.components.rdClickable
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import de.jalletix.data.Bank_account
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdMoneyField

// Gathers the view model, navigator and collected state, then hands them to the body.
@Composable
fun AccountsTab() {
    // The view model and navigator come from Koin here; AccountsBody takes both as parameters and
    // reads nothing from Koin itself.
    val viewModel = koinViewModel<AccountsViewModel>()
    val navigator = koinInject<Navigator>()
    // collectAsState without an initial value reads from a StateFlow, so each new AccountsUiState
    // the view model emits recomposes the body.
    val state by viewModel.state.collectAsState()

    AccountsBody(state, viewModel, navigator)
}

// Lays out the accounts body: the scrolling column with its heading row, the total, and
// the grid of account cards and add tiles.
@Composable
internal fun AccountsBody(
    state: AccountsUiState,
    viewModel: AccountsViewModel,
    navigator: Navigator,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // The form dialog at the end of this Box is a sibling of the scrolling column, not part of its
    // scrolled content.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText("Bankkonten", style = typography.sectionTitle.copy(color = colors.ink))
                // The total appears only once at least one account exists; with an empty list the
                // heading stands alone.
                if (state.accounts.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText("Gesamtsaldo", style = typography.body.copy(color = colors.muted))
                        // tabularNums gives every digit the same width, so totals with different
                        // digits line up.
                        BasicText(
                            GermanFormat.money(state.total),
                            style = typography.body.tabularNums().copy(
                                color = colors.ink,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }

            // A trailing null is appended as the slot for the add tile, so the tile always takes
            // the cell after the last account; with no accounts the list is just [null].
            val cells: List<BankAccountView?> = state.accounts + listOf(null as BankAccountView?)
            // Three cells per row. For example, 4 accounts give 5 cells, split into a row of 3 and
            // a row of 2, and the second row is padded with one empty weighted box below.
            cells.chunked(3).forEach { rowCells ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowCells.forEach { cell ->
                        Box(Modifier.weight(1f)) {
                            if (cell == null) {
                                // The null cell renders the add tile, which asks the view model
                                // for a blank form via openNew.
                                AddCard(onClick = { viewModel.openNew() })
                            } else {
                                // Show-transactions from a card goes through onShowAccount, which
                                // needs both the view model and the navigator.
                                AccountCard(
                                    cell,
                                    viewModel,
                                    onShow = { id -> onShowAccount(viewModel, navigator, id) },
                                )
                            }
                        }
                    }
                    // Pad short rows so the cards keep their three-column width.
                    repeat(3 - rowCells.size) { Box(Modifier.weight(1f)) }
                }
            }

        }

        // The form object and the full state are both passed because the ledger dropdown needs
        // state.ledgerOptions alongside the form values.
        state.form?.let { AccountFormDialog(it, state, viewModel) }
    }
}

/** Account card: name/bank, IBAN, balance, activity line and actions. */
@Composable
private fun AccountCard(
    view: BankAccountView,
    viewModel: AccountsViewModel,
    onShow: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val account = view.account
    // Inactive accounts stay listed but are drawn at 60 % opacity; alpha applies to the whole
    // column, buttons included.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .alpha(if (account.active) 1f else 0.6f)
                .background(c.surface, RoundedCornerShape(12.dp))
                .border(1.dp, c.borderCard, RoundedCornerShape(12.dp))
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BasicText(
                    text = account.name,
                    style = t.cardTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Null and blank bank names are treated alike: no line is drawn.
                account.bank_name?.takeIf { it.isNotBlank() }?.let { bank ->
                    BasicText(
                        text = bank,
                        style = t.small.copy(color = c.muted),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Besides the dimming, an inactive account gets a gray Inaktiv pill at the right end
            // of the title row.
            if (!account.active) {
                TonePill(
                    text = "Inaktiv",
                    tone = TonePair(c.toneGrayBg, c.toneGrayFg),
                )
            }
        }

        // IBAN in display formatting.
        account.iban?.takeIf { it.isNotBlank() }?.let { iban ->
            BasicText(
                text = GermanFormat.iban(iban),
                modifier =
                    Modifier.fillMaxWidth()
                        .background(c.subtle, RoundedCornerShape(7.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                style = t.monoSmall.copy(color = c.text2),
                maxLines = 1,
            )
        }

        // The balance arrives on the view; the card only formats it, with tabular digits at a
        // fixed 22 sp.
        BasicText(
            text = GermanFormat.money(view.balance),
            style =
                tabularNums(t.pageTitle).copy(
                    color = c.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
        )

        BasicText(
            text = BankingStrings.accountCounts(view.transactionCount, view.openCount),
            style = t.caption.copy(color = c.muted),
        )

        // Missing parts are dropped before joining. Number 1200 with name Bank gives "1200 Bank",
        // only a number gives "1200", and neither gives an empty string.
        val ledger = listOfNotNull(view.ledgerNumber, view.ledgerName).joinToString(" ")
        // isNotBlank also hides the line when the parts that are present consist only of
        // whitespace.
        if (ledger.isNotBlank()) {
            BasicText(
                text = "Buchungskonto $ledger",
                style = t.caption.copy(color = c.muted),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The card's show callback is passed on, so AccountActions needs no navigator.
        AccountActions(account, viewModel, onShowTransactions = onShow)
    }
}

// Dashed card that invites the user to add another bank account.
@Composable
private fun AddCard(onClick: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val shape = RoundedCornerShape(12.dp)

    // heightIn keeps the tile at least 190 dp tall even with little content. rdClickable comes
    // before padding, so the padded area inside the border reacts to clicks too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 190.dp)
            .border(BorderStroke(1.dp, colors.borderDashed), shape)
            .rdClickable(shape = shape, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner button and the tile itself call the same onClick, so either one opens the
        // new-account form.
        DashedButton(text = "Konto hinzufügen", onClick = onClick)
        BasicText(
            text = "Weiteres Bankkonto für Import und Abgleich anlegen",
            style = typography.small.copy(color = colors.muted),
        )
    }
}

// ── Konto-Aktionen ────────────────────────────────────────────────────────────

@Composable
private fun AccountActions(
    account: Bank_account,
    viewModel: AccountsViewModel,
    onShowTransactions: (String) -> Unit,
) {
    // FlowRow lets the three small buttons wrap onto another line when the card is narrow.
    FlowRow {
        PrimaryButton(
            label   = "Umsätze anzeigen",
            onClick = { onShowTransactions(account.id) },
            size    = RdButtonSize.Small,
        )
        SecondaryButton(
            label   = "Bearbeiten",
            onClick = { viewModel.openEdit(account.id) },
            size    = RdButtonSize.Small,
        )
        // Both the label and the value sent come from the current flag: an active account offers
        // Deaktivieren and sends false, an inactive one offers Aktivieren and sends true.
        SecondaryButton(
            label   = if (account.active) "Deaktivieren" else "Aktivieren",
            onClick = { viewModel.setActive(account.id, !account.active) },
            size    = RdButtonSize.Small,
        )
    }
}

// ── Formular-Felder ───────────────────────────────────────────────────────────

@Composable
private fun NameField(form: AccountFormState, viewModel: AccountsViewModel) {
    // The field is controlled: it shows form.name and sends each edit as a copy function to
    // viewModel.update, so the text changes only when new state comes back.
    RdTextField(
        value         = form.name,
        onValueChange = { v -> viewModel.update { it.copy(name = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "z. B. Geschäftskonto",
    )
}

/**
 * Follows the same update pattern as NameField, for the bank name.
 */
@Composable
private fun BankNameField(form: AccountFormState, viewModel: AccountsViewModel) {
    RdTextField(
        value         = form.bankName,
        onValueChange = { v -> viewModel.update { it.copy(bankName = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "z. B. Sparkasse Leipzig",
    )
}

@Composable
private fun IbanField(form: AccountFormState, viewModel: AccountsViewModel) {
    // The placeholder only shows the IBAN layout; the typed value is stored exactly as entered,
    // with no formatting applied here.
    RdTextField(
        value         = form.iban,
        onValueChange = { v -> viewModel.update { it.copy(iban = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "DE00 0000 0000 0000 0000 00",
    )
}

// This part of the account form holds the field composables for BIC, opening
// balance, opening date and ledger account, and the helper that labels a ledger option.

@Composable
private fun BicField(form: AccountFormState, viewModel: AccountsViewModel) {
    // BIC has no placeholder; like the other fields, each keystroke goes through viewModel.update.
    RdTextField(
        value = form.bic,
        onValueChange = { value -> viewModel.update { it.copy(bic = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun OpeningBalanceField(form: AccountFormState, viewModel: AccountsViewModel) {
    // The value RdMoneyField reports is copied into openingBalance unchanged; any parsing happens
    // inside that component or the view model.
    RdMoneyField(
        value = form.openingBalance,
        onValueChange = { value -> viewModel.update { it.copy(openingBalance = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun OpeningDateField(form: AccountFormState, viewModel: AccountsViewModel) {
    RdDateField(
        value = form.openingDate,
        onValueChange = { value -> viewModel.update { it.copy(openingDate = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Computes the label shown for a ledger account id in the dropdown.
 */
private fun ledgerLabel(state: AccountsUiState, id: String?): String {
    // A null id, or one not found in state.ledgerOptions, falls back to the auto-create label.
    // Otherwise the label is the option's number and name joined by a space.
    val option = state.ledgerOptions.find { it.id == id }
    return if (option != null) "${option.number} ${option.name}" else "Neues Konto automatisch anlegen"
}

/**
 * The dropdown's options are ids rather than objects; the label lambda maps each id back through
 * ledgerLabel, which searches ledgerOptions once per label.
 */
@Composable
private fun LedgerAccountField(form: AccountFormState, state: AccountsUiState, viewModel: AccountsViewModel) {
    // The ledger account is optional here: the null entry stands for creating
    // a new account automatically.
    RdDropdown(
        selected = form.ledgerAccountId,
        options = listOf<String?>(null) + state.ledgerOptions.map { it.id },
        onSelect = { value -> viewModel.update { it.copy(ledgerAccountId = value) } },
        label = { id -> ledgerLabel(state, id) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** "Umsätze anzeigen": the Transactions tab opens filtered to this account. */
private fun onShowAccount(viewModel: AccountsViewModel, navigator: Navigator, id: String) {
    // The account id goes to the view model before the route changes to the Transactions tab of
    // the banking route.
    viewModel.showTransactions(id)
    navigator.replace(Route.Banking(BankingTab.Transactions))
}

/** Add or edit an account: the form fields, the error, and cancel / save. */
@Composable
private fun AccountFormDialog(form: AccountFormState, state: AccountsUiState, viewModel: AccountsViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Dismissing the modal and pressing Abbrechen both call closeForm, so both end in the same
    // state.
    Modal(onDismiss = viewModel::closeForm, width = 520.dp) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null editingId marks a new account; any other value means the form edits that
            // account.
            BasicText(
                if (form.editingId == null) "Bankkonto hinzufügen" else "Bankkonto bearbeiten",
                style = typography.cardTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            FormRow("Kontoname") { NameField(form, viewModel) }
            FormRow("Bank") { BankNameField(form, viewModel) }
            FormRow("IBAN") { IbanField(form, viewModel) }
            FormRow("BIC") { BicField(form, viewModel) }
            // Opening balance and its date share one row, each taking half the width through equal
            // weights.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) { FormRow("Anfangssaldo") { OpeningBalanceField(form, viewModel) } }
                Box(Modifier.weight(1f)) { FormRow("Stichtag") { OpeningDateField(form, viewModel) } }
            }
            FormRow("Buchungskonto") { LedgerAccountField(form, state, viewModel) }
            // The error comes from the form state, so it stays visible until the view model
            // replaces or clears it.
            form.error?.let { ErrorBanner(it) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                SecondaryButton("Abbrechen", onClick = viewModel::closeForm)
                // Saving is left to the view model; the dialog runs no checks of its own and only
                // shows whatever form.error it receives.
                PrimaryButton("Speichern", onClick = viewModel::save)
            }
        }
    }
}

@Composable
private fun FormRow(label: String, field: @Composable () -> Unit) {
    // The label sits 4 dp above the field, and the field's content is passed in as a composable
    // slot.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(label, style = RdTheme.typography.small.copy(color = RdTheme.colors.muted))
        field()
    }
}
