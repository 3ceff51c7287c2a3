package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ToastNotice
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.data.Account
import de.jalletix.data.Tax_code
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Booking editor page for [Route.BookingEditor]: a new draft for a null id, else the stored entry. */
@Composable
fun BookingEditorScreen(route: Route.BookingEditor) {
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<BookingEditorViewModel>()
    val state by vm.state.collectAsState()
    LaunchedEffect(route.id) { vm.load(route.id) }
    ToastNotice(
        message = state.toast,
        onShown = vm::dismissToast,
        successes = listOf(accountingStrings.draftSavedToast, accountingStrings.finalizedToast, accountingStrings.stornoCreatedToast),
    )
    BookingEditorBody(state, vm, navigator)
}

/** Header, template, meta fields, split lines with tax codes, balance, documents, protocol and actions. */
@Composable
fun BookingEditorBody(state: BookingEditorUiState, vm: BookingEditorViewModel, navigator: Navigator) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val s = accountingStrings
    val save = { vm.saveDraft { id -> navigator.replace(Route.BookingEditor(id)) } }
    RegisterShortcuts(onSave = if (state.editable) save else null)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(state.title, style = t.pageTitle.copy(color = c.ink))
            BasicText(state.chipLabel, style = t.small.copy(color = c.muted))
        }
        if (state.editable) {
            RdDropdown<PostingTemplateKey?>(
                selected = null,
                options = PostingTemplateKey.entries,
                onSelect = { key -> key?.let(vm::applyTemplate) },
                label = { it?.let(::templateLabel) ?: s.templatePlaceholder },
                modifier = Modifier.width(280.dp),
                dropdownLabel = s.templateLabel,
            )
        }
        Card(Modifier.fillMaxWidth(), padding = 14.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MetaField(s.metaBookingDate, state.bookingDate, state.editable, Modifier.width(130.dp), vm::setBookingDate)
                MetaField(s.metaDocumentDate, state.documentDate, state.editable, Modifier.width(130.dp), vm::setDocumentDate)
                MetaField(s.metaDocument, state.reference, state.editable, Modifier.width(160.dp), vm::setReference)
                MetaField(s.metaText, state.description, state.editable, Modifier.weight(1f), vm::setDescription)
            }
        }
        Card(Modifier.fillMaxWidth(), padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.lines.forEach { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        RdDropdown<Account?>(
                            selected = state.accounts.firstOrNull { it.id == line.accountId },
                            options = state.accounts,
                            onSelect = { vm.setLineAccount(line.key, it?.id) },
                            label = { a -> a?.let { "${it.number} ${it.custom_label ?: it.name}" } ?: "—" },
                            modifier = Modifier.weight(1f),
                        )
                        RdDropdown<Tax_code?>(
                            selected = state.taxCodes.firstOrNull { it.id == line.taxCodeId },
                            options = listOf<Tax_code?>(null) + state.taxCodes,
                            onSelect = { vm.setLineTaxCode(line.key, it?.id) },
                            label = { it?.name ?: s.taxCodeNone },
                            modifier = Modifier.width(160.dp),
                        )
                        RdTextField(line.debit, { vm.setLineDebit(line.key, it) }, Modifier.width(110.dp), s.colDebit, enabled = state.editable)
                        RdTextField(line.credit, { vm.setLineCredit(line.key, it) }, Modifier.width(110.dp), s.colCredit, enabled = state.editable)
                        if (state.editable) SecondaryButton("×", { vm.removeLine(line.key) }, size = RdButtonSize.Small)
                    }
                }
                if (state.editable) SecondaryButton(s.addLine, vm::addLine, icon = "add", size = RdButtonSize.Small)
                val balance = when {
                    state.debitTotal.isZero && state.creditTotal.isZero -> s.balanceEmpty
                    state.balanced -> s.balanceOk
                    else -> s.balanceDiffPrefix + GermanFormat.money(state.debitTotal - state.creditTotal) + s.balanceDiffSuffix
                }
                BasicText(balance, style = t.small.copy(color = if (state.balanced) c.okIcon else c.muted))
            }
        }
        Card(Modifier.fillMaxWidth(), padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BasicText(s.belegTitle, style = t.sectionTitle.copy(color = c.ink))
                if (state.documents.isEmpty()) BasicText(s.belegPlaceholderNone, style = t.small.copy(color = c.muted))
                state.documents.forEach { doc ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        BasicText(doc.original_filename, style = t.body.copy(color = c.ink))
                        SecondaryButton(s.belegOpenButton, { vm.openDocument(doc) }, size = RdButtonSize.Small)
                    }
                }
                BasicText(s.protokollTitle, style = t.sectionTitle.copy(color = c.ink))
                state.auditEntries.forEach { BasicText("${it.time}  ${it.text}", style = t.small.copy(color = c.muted)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.editable) {
                SecondaryButton(s.saveDraft, save)
                PrimaryButton(s.finalize, vm::finalizeBooking, enabled = state.balanced && state.entryId != null)
            } else if (state.status == "FINAL" && state.reversedByEntryId == null) {
                SecondaryButton(s.createStorno, vm::openStornoConfirm)
            }
        }
    }
    if (state.stornoConfirmOpen) {
        Modal(onDismiss = vm::dismissStornoConfirm) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BasicText(s.stornoConfirmTitle, style = t.sectionTitle.copy(color = c.ink))
                BasicText(s.stornoConfirmBody, style = t.body.copy(color = c.muted))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(s.stornoConfirmCancel, vm::dismissStornoConfirm)
                    PrimaryButton(s.stornoConfirmAction, { vm.confirmStorno { id -> navigator.push(Route.BookingEditor(id)) } })
                }
            }
        }
    }
}

@Composable
private fun MetaField(label: String, value: String, editable: Boolean, modifier: Modifier, onChange: (String) -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(label, style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted))
        RdTextField(value, onChange, Modifier.fillMaxWidth(), enabled = editable)
    }
}
