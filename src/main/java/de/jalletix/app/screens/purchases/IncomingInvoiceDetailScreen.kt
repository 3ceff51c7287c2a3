/*
 * Shows one incoming invoice from the view model's state: a header with a back button and a title,
 * then either a manual entry form or the structured invoice beside a side panel of checks and
 * actions. The route id starts the load, and until loading ends only the header is drawn. Every
 * edit and action goes through the view model, and the screen redraws from the state it collects.
 * After a manual invoice is created, the current route is replaced by the detail route for the new
 * id.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ToastNotice
import de.jalletix.core.format.GermanDate
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Eingangsrechnung: strukturierte Daten (Lieferant, Positionen, Summen), Prüfergebnisse und
 * Aktionen (buchen, Zahlung erfassen, Konto ändern, Original öffnen). Ohne id: manuelle Erfassung.
 */
@Composable
fun IncomingInvoiceDetailScreen(route: Route.IncomingInvoiceDetail) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<IncomingInvoiceDetailViewModel>()
    val state by vm.state.collectAsState()
    ToastNotice(state.toast, vm::dismissToast, listOf(PurchasesStrings.bookedToast, PurchasesStrings.paymentRecordedToast))
    // Keyed on route.id, so the load runs once per id and runs again if the route id changes. The
    // id is passed on as it is, also when there is none and the state turns into the manual entry
    // case.
    LaunchedEffect(route.id) { vm.load(route.id) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RdIconButton("arrow_back", onClick = { navigator.back() }, contentDescription = "Zurück")
            // The new-entry title wins first. Otherwise the number label is followed by the
            // invoice number, and by route.displayLabel while that number is still blank. For
            // example, an empty number with display label "RE-7" gives "<number label> RE-7", and
            // a null display label leaves only the label and a space.
            val title = if (state.isNew) PurchasesStrings.primaryCreate
                else "${PurchasesStrings.metaInvoiceNumber} ${state.invoiceNumber.ifBlank { route.displayLabel.orEmpty() }}"
            BasicText(title, style = t.editorTitle.copy(color = c.ink))
        }
        // Returning from the Column lambda stops emitting the rest of the body, so the header row
        // stays on screen while loading.
        if (state.loading) return@Column
        if (state.isNew) {
            // The form reports the new id and a label. Replacing the route puts the detail route
            // for that id in place of the empty form.
            ManualInvoiceForm(vm, state) { id, number -> navigator.replace(Route.IncomingInvoiceDetail(id, number)) }
            return@Column
        }
        // The preview takes all the width left over after the side panel's fixed 300 dp.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            InvoicePreview(state, vm, Modifier.weight(1f))
            SidePanel(state, vm, Modifier.width(300.dp))
        }
    }
}

/** The structured invoice: parties, meta data, lines and totals. */
@Composable
private fun InvoicePreview(state: IncomingInvoiceDetailUiState, vm: IncomingInvoiceDetailViewModel, modifier: Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Card(modifier, padding = 20.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The structured intro line appears only for e-invoices.
            if (state.isEinvoice) BasicText(PurchasesStrings.introStructured, style = t.small.copy(color = c.muted))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    BasicText(PurchasesStrings.partyLabelSupplier, style = t.caption.copy(color = c.muted))
                    BasicText(state.supplierName, style = t.cardTitle.copy(color = c.ink))
                    // Blank supplier fields are filtered out, so missing details leave no empty
                    // rows.
                    listOf(state.supplierNumber, state.supplierCity, state.supplierContact, state.supplierVatId)
                        .filter { it.isNotBlank() }
                        .forEach { BasicText(it, style = t.small.copy(color = c.muted)) }
                }
                Column(horizontalAlignment = Alignment.End) {
                    BasicText(state.buyer.name, style = t.body.copy(color = c.ink))
                    BasicText(state.buyer.city, style = t.small.copy(color = c.muted))
                }
            }
            MetaRow(PurchasesStrings.metaInvoiceNumber, state.invoiceNumber)
            MetaRow(PurchasesStrings.metaInvoiceDate, state.invoiceDate)
            MetaRow(PurchasesStrings.metaDueDate, state.dueDate)
            // The dropdown's selection is looked up by accountId. When no payable account matches,
            // selected is null and the label falls back to the plain state.account text. Choosing
            // null is ignored, so the account can be changed but never cleared.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                BasicText(PurchasesStrings.metaAccount, style = t.small.copy(color = c.muted))
                // A booked invoice keeps its account; before that the category account can change.
                if (state.isLocked) BasicText(state.account, style = t.body.copy(color = c.ink))
                else RdDropdown(
                    selected = state.payableAccounts.find { it.id == state.accountId },
                    options = state.payableAccounts,
                    onSelect = { a -> if (a != null) vm.updateCategoryAccount(a.id) },
                    label = { a -> a?.let { "${it.number} ${it.name}" } ?: state.account },
                    modifier = Modifier.width(260.dp),
                )
            }
            // Every cell has a fixed width except the description, which takes the rest, so the
            // columns line up across rows. The price, rate and net cells are shown exactly as the
            // state formats them.
            state.lines.forEach { line ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BasicText("${line.position}", style = t.small.copy(color = c.muted), modifier = Modifier.width(24.dp))
                    BasicText(line.description, style = t.body.copy(color = c.ink), modifier = Modifier.weight(1f))
                    BasicText("${line.quantity} ${line.unit}", style = t.small.copy(color = c.muted), modifier = Modifier.width(80.dp))
                    BasicText(line.unitPrice, style = t.small.copy(color = c.muted, textAlign = TextAlign.End), modifier = Modifier.width(90.dp))
                    BasicText(line.vatRate, style = t.small.copy(color = c.muted, textAlign = TextAlign.End), modifier = Modifier.width(50.dp))
                    BasicText(line.net, style = t.body.copy(color = c.ink, textAlign = TextAlign.End), modifier = Modifier.width(100.dp))
                }
            }
            // The totals come straight from the state and are not summed from the lines here.
            MetaRow(PurchasesStrings.fieldNet, state.net)
            MetaRow(PurchasesStrings.fieldVat, state.vat)
            MetaRow(PurchasesStrings.fieldGross, state.gross)
            BasicText(PurchasesStrings.previewFootnote, style = t.caption.copy(color = c.muted))
        }
    }
}

/** Format, validation checks and the actions. */
@Composable
private fun SidePanel(state: IncomingInvoiceDetailUiState, vm: IncomingInvoiceDetailViewModel, modifier: Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Card(modifier, padding = 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title joins the e-invoice or PDF kind with the format label, separated by a
            // middle dot.
            BasicText(
                "${if (state.isEinvoice) PurchasesStrings.sideTitleEinvoice else PurchasesStrings.sideTitlePdf} · ${state.formatLabel}",
                style = t.cardTitle.copy(color = c.ink),
            )
            state.validationChecks.forEach { check ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // check.color goes to Compose's Color constructor, which reads it as a packed
                    // ARGB value.
                    Icon(check.icon, size = 18.dp, tint = Color(check.color))
                    Column {
                        BasicText(check.title, style = t.body.copy(color = c.ink))
                        BasicText(check.subtitle, style = t.small.copy(color = c.muted))
                    }
                }
            }
            // Exactly one of three choices applies: an unlocked invoice offers booking, a locked
            // invoice whose paymentStatus is not "PAID" offers recording a payment, and otherwise
            // only the paid status text shows.
            if (!state.isLocked) {
                PrimaryButton(PurchasesStrings.finalizeBookAction, { vm.postToAccounting("local") }, Modifier.fillMaxWidth(), icon = "check")
            } else if (state.paymentStatus != "PAID") {
                PrimaryButton(PurchasesStrings.actionRecordPayment, { vm.recordPayment("local") }, Modifier.fillMaxWidth(), icon = "payments")
            } else {
                BasicText(PurchasesStrings.statusPaid, style = t.body.copy(color = c.muted))
            }
            // Opening the original is offered only when the state carries a document id.
            if (state.documentId != null) {
                SecondaryButton(PurchasesStrings.openOriginalAction, { vm.openOriginal() }, Modifier.fillMaxWidth(), icon = "open_in_new")
            }
        }
    }
}

/** Manual entry: one line, net backed out of the gross amount by the chosen rate. */
@Composable
private fun ManualInvoiceForm(
    vm: IncomingInvoiceDetailViewModel,
    state: IncomingInvoiceDetailUiState,
    onCreated: (String, String) -> Unit,
) {
    val t = RdTheme.typography
    val c = RdTheme.colors
    // The form fields live in remembered local state, not in the view model. They survive
    // recomposition but are handed over only when the create button is pressed.
    var supplierId by remember { mutableStateOf<String?>(null) }
    var number by remember { mutableStateOf("") }
    var invoiceDate by remember { mutableStateOf("") }
    var dueDate by remember { mutableStateOf("") }
    var accountId by remember { mutableStateOf<String?>(null) }
    var gross by remember { mutableStateOf("") }
    // The rate starts at 19 and can only be one of the dropdown's options: 19, 7 or 0.
    var vatPercent by remember { mutableStateOf(19) }
    Card(Modifier.width(520.dp), padding = 20.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(PurchasesStrings.partyLabelSupplier, style = t.caption.copy(color = c.muted))
            RdDropdown(
                selected = state.suppliers.find { it.id == supplierId },
                options = state.suppliers,
                onSelect = { s -> supplierId = s?.id },
                label = { s -> s?.name ?: PurchasesStrings.fieldSupplier },
            )
            RdTextField(number, { number = it }, placeholder = PurchasesStrings.metaInvoiceNumber)
            RdDateField(invoiceDate, { invoiceDate = it }, label = PurchasesStrings.metaInvoiceDate, required = true)
            RdDateField(dueDate, { dueDate = it }, label = PurchasesStrings.metaDueDate)
            RdDropdown(
                selected = state.payableAccounts.find { it.id == accountId },
                options = state.payableAccounts,
                onSelect = { a -> accountId = a?.id },
                label = { a -> a?.let { "${it.number} ${it.name}" } ?: PurchasesStrings.metaAccount },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The gross amount stays raw text here. Both it and the rate are passed to
                // createManual, which works out the net.
                RdMoneyField(gross, { gross = it }, Modifier.width(160.dp))
                RdDropdown(selected = vatPercent, options = listOf(19, 7, 0), onSelect = { vatPercent = it }, label = { "$it %" })
            }
            PrimaryButton(PurchasesStrings.primaryCreate, {
                // Only the invoice date is checked before creating. An unparseable date rejects
                // with a message and nothing is created. The due date's parse result may be null
                // and is passed on as it is, like the optional supplier and account ids.
                val date = GermanDate.parse(invoiceDate)
                // The created callback labels the new route with the typed number, or with the id
                // when no number was entered.
                if (date == null) vm.reject("Bitte ein gültiges Rechnungsdatum eingeben, z. B. 01.03.2026.")
                else vm.createManual(supplierId, number, date, GermanDate.parse(dueDate), accountId, gross, vatPercent) { id ->
                    onCreated(id, number.ifBlank { id })
                }
            }, icon = "add")
        }
    }
}

/**
 * Draws a label on the left and its value on the right across the full width.
 */
@Composable
private fun MetaRow(label: String, value: String) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        BasicText(label, style = t.small.copy(color = c.muted))
        BasicText(value, style = t.body.copy(color = c.ink))
    }
}
