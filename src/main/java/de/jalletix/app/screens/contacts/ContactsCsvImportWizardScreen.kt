/*
 * A five-step Compose wizard that imports customers or suppliers from a CSV file. The steps are:
 * pick a file, show the detected delimiter and encoding, map each column to a field, preview rows
 * with their status, then show the import result. The screen reads everything from the view
 * model's state flow and passes user actions back to it. The state's stepIndex (0–4) picks which
 * private step composable is drawn. Once importedCount is set, back navigation and step clicks are
 * switched off, so the result step becomes final.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusChip
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.domain.contacts.csv.CustomerCsvPreviewRow
import de.jalletix.domain.contacts.csv.CustomerImportField
import de.jalletix.domain.contacts.csv.SupplierCsvPreviewRow
import de.jalletix.domain.contacts.csv.SupplierImportField
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ContactsCsvImportWizardScreen(route: Route.ContactsCsvImportWizard) {
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<ContactsCsvImportWizardViewModel>()
    // collectAsState recomposes the whole wizard on every new state emission, so all step
    // composables always read the latest snapshot.
    val state by vm.state.collectAsState()
    val queue = koinInject<OnboardingImportQueue>()
    // Keyed on route.entity, so the effect runs once per entity value and restarts, cancelling the
    // previous run, if the route's entity changes.
    LaunchedEffect(route.entity) {
        // init is called before loadFile within the same coroutine, so a carried file reaches the
        // view model only after it has been told which entity is being imported.
        vm.init(route.entity)
        // Every entity other than Customer is treated as a supplier import here, matching the
        // title, fieldLabel and preview branches below.
        val kind = when (route.entity) {
            ContactImportEntity.Customer -> OnboardingImport.Customers
            else -> OnboardingImport.Suppliers
        }
        // A file picked during onboarding is handed over and loaded right away.
        val carried = queue.take(kind)
        // When the queue holds nothing for this kind, nothing is loaded here, and the user chooses
        // a file through the picker in StepFile.
        if (carried != null) vm.loadFile(carried.name, carried.bytes)
    }
    // stepLabel is 1-based with a fixed total of 5 matching the five steps: stepIndex 2 shows
    // wizardStepOf(3, 5). At stepIndex 3 the Next button is labelled as the import button. Because
    // showNext is false at stepIndex 4, the last step only offers StepImport's own button.
    // nextEnabled asks vm.canProceed() on every recomposition.
    WizardScaffold(
        title = "${ContactsStrings.csvImportWizardTitle} · ${
            if (route.entity == ContactImportEntity.Customer) ContactsStrings.entityCustomers
            else ContactsStrings.entitySuppliers
        }",
        steps =
            listOf(
                WizardStep(ContactsStrings.wizardStepFile),
                WizardStep(ContactsStrings.wizardStepFormat),
                WizardStep(ContactsStrings.wizardStepMapping),
                WizardStep(ContactsStrings.wizardStepPreview),
                WizardStep(ContactsStrings.wizardStepImport),
            ),
        currentStep = state.stepIndex,
        stepLabel = ContactsStrings.wizardStepOf(state.stepIndex + 1, 5),
        backLabel = "Zurück",
        nextLabel = if (state.stepIndex == 3) ContactsStrings.wizardImportButton else "Weiter",
        onBack = { vm.goBack() },
        onNext = { vm.goNext() },
        nextEnabled = vm.canProceed(),
        backEnabled = state.stepIndex > 0 && state.importedCount == null,
        showNext = state.stepIndex < 4,
        onStepClick =
            if (state.importedCount != null) {
                // Once an import count exists, step clicks are off, as is the back button via
                // backEnabled, so a finished import cannot be re-entered.
                null
            } else {
                // Jumping to an earlier step goes back one step at a time.
                { idx ->
                    val steps = (state.stepIndex - idx).coerceAtLeast(0)
                    // Example: at step 3, clicking step 1 gives 3 - 1 = 2, so goBack runs twice.
                    // Clicking a later step gives a negative difference, which is coerced to 0, so
                    // forward jumps do nothing.
                    repeat(steps) { vm.goBack() }
                }
            },
    ) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            // The view model's error banner sits above whichever step is shown, with e.what as the
            // title and e.why as the message, for as long as state.error is non-null.
            state.error?.let { e ->
                Banner(
                    variant = RdBannerVariant.Error,
                    message = e.why,
                    title = e.what,
                )
                Spacer(Modifier.height(12.dp))
            }
            // The when has no else branch, so a stepIndex outside 0..4 draws only the optional
            // error banner.
            when (state.stepIndex) {
                0 -> StepFile(state, vm)
                1 -> StepFormat(state)
                2 -> StepMapping(state, vm)
                3 -> StepPreview(state, vm)
                4 -> StepImport(state, navigator)
            }
        }
    }
}

@Composable
private fun StepFile(state: ContactsImportUiState, vm: ContactsCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val c = RdTheme.colors
    // A local read error, kept apart from the view model's error. It is held by remember, so it
    // lives only while StepFile is in composition and is lost when the user leaves step 0.
    var readError by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        readError?.let { msg ->
            Banner(variant = RdBannerVariant.Error, message = msg)
            Spacer(Modifier.height(12.dp))
        }
        // Shows the chosen file name in ink, or the choose-file prompt in muted colour while no
        // file is set.
        BasicText(
            state.fileName ?: ContactsStrings.wizardChooseFile,
            style = typo.body.copy(color = if (state.fileName != null) c.ink else c.muted),
        )
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            ContactsStrings.wizardChooseFile, {
                // AWT's FileDialog is modal, so setting isVisible to true blocks this click
                // handler until the user closes the dialog. Only after that are directory and file
                // read.
                val dialog = java.awt.FileDialog(null as java.awt.Frame?, ContactsStrings.wizardChooseFile, java.awt.FileDialog.LOAD)
                // Only names ending in .csv, in any letter case, are offered by the filter.
                dialog.filenameFilter =
                    java.io.FilenameFilter { _, name -> name.endsWith(".csv", ignoreCase = true) }
                dialog.isVisible = true
                val dir = dialog.directory
                val name = dialog.file
                // Cancelling the dialog leaves directory or file null, and then nothing changes.
                if (dir != null && name != null) {
                    val f = java.io.File(dir, name)
                    // Reads the whole file into memory on the calling thread before handing it to
                    // the view model. An I/O error is shown as an error banner.
                    try {
                        val bytes = f.readBytes()
                        // The read error is cleared only after a successful read, before the bytes
                        // are passed to loadFile.
                        readError = null
                        vm.loadFile(name, bytes)
                    } catch (e: java.io.IOException) {
                        // If the exception carries no message, the file name is shown instead.
                        readError = e.message ?: name
                    }
                }
            },
            modifier = Modifier.testTag("upload_file"),
        )
    }
}

@Composable
private fun StepFormat(state: ContactsImportUiState) {
    val typo = RdTheme.typography
    val c = RdTheme.colors
    val parsed = state.parsed
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicText(ContactsStrings.wizardDelimiter, style = typo.caption.copy(color = c.muted))
        // Each value falls back to a dash while nothing has been parsed.
        BasicText(parsed?.delimiter?.toString() ?: "—", style = typo.body.copy(color = c.ink))
        Spacer(Modifier.height(12.dp))
        BasicText(ContactsStrings.wizardEncoding, style = typo.caption.copy(color = c.muted))
        BasicText(parsed?.encoding ?: "—", style = typo.body.copy(color = c.ink))
    }
}

@Composable
private fun StepMapping(state: ContactsImportUiState, vm: ContactsCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val c = RdTheme.colors
    // Without a parse result this step draws nothing at all.
    val parsed = state.parsed ?: return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicText(ContactsStrings.wizardMapColumns, style = typo.body.copy(color = c.ink))
        Spacer(Modifier.height(10.dp))
        // One row per CSV header; the header's position idx is the key used both to read the
        // current mapping and to write it through setColumnField.
        parsed.headers.forEachIndexed { idx, header ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    header,
                    style = typo.small.copy(color = c.ink),
                    modifier = Modifier.width(200.dp),
                )
                // A null mapping for this column shows the last field option as selected, without
                // writing it to the view model until the user picks something. This needs
                // fieldOptionNames to be non-empty, because last() throws on an empty list.
                RdDropdown(
                    selected = state.columnFieldNames[idx] ?: state.fieldOptionNames.last(),
                    options = state.fieldOptionNames,
                    onSelect = { vm.setColumnField(idx, it) },
                    label = { fieldLabel(state.entity, it) },
                )
            }
        }
    }
}

/**
 * Turns a field option name back into an enum constant with valueOf and returns its German label.
 * valueOf throws IllegalArgumentException for any name that is not a constant of the matching
 * enum, so the option names must be exact constant names for the current entity. Both whens are
 * exhaustive, so a new enum constant will not compile until it has a label here.
 */
private fun fieldLabel(
    entity: ContactImportEntity,
    name: String,
): String =
    when (entity) {
        ContactImportEntity.Customer ->
            when (CustomerImportField.valueOf(name)) {
                CustomerImportField.Number -> "Kundennummer"
                CustomerImportField.Name -> "Name"
                CustomerImportField.Street -> "Straße"
                CustomerImportField.PostalCode -> "PLZ"
                CustomerImportField.City -> "Ort"
                CustomerImportField.Email -> "E-Mail"
                CustomerImportField.Phone -> "Telefon"
                CustomerImportField.VatId -> "USt-IdNr."
                CustomerImportField.PaymentTermsDays -> "Zahlungsziel (Tage)"
                CustomerImportField.TaxHandling -> "Steuerbehandlung"
                CustomerImportField.ContactPersonName -> "Ansprechpartner"
                CustomerImportField.ContactPersonEmail -> "E-Mail Ansprechpartner"
                CustomerImportField.Notes -> "Notizen"
                CustomerImportField.Ignored -> "Ignorieren"
            }
        else ->
            when (SupplierImportField.valueOf(name)) {
                SupplierImportField.Number -> "Lieferantennummer"
                SupplierImportField.Name -> "Name"
                SupplierImportField.Street -> "Straße"
                SupplierImportField.PostalCode -> "PLZ"
                SupplierImportField.City -> "Ort"
                SupplierImportField.Email -> "E-Mail"
                SupplierImportField.Phone -> "Telefon"
                SupplierImportField.VatId -> "USt-IdNr."
                SupplierImportField.Iban -> "IBAN"
                SupplierImportField.Bic -> "BIC"
                SupplierImportField.BankName -> "Bank"
                SupplierImportField.PaymentTermsDays -> "Zahlungsziel (Tage)"
                SupplierImportField.Notes -> "Notizen"
                SupplierImportField.Ignored -> "Ignorieren"
            }
    }

@Composable
private fun StepPreview(state: ContactsImportUiState, vm: ContactsCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val c = RdTheme.colors
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toggling the checkbox only forwards the new value to setSkipDuplicates. The text
            // next to it repeats the same label.
            RdCheckbox(
                checked = state.skipDuplicates,
                onCheckedChange = { vm.setSkipDuplicates(it) },
                label = ContactsStrings.wizardSkipDuplicates,
            )
            BasicText(ContactsStrings.wizardSkipDuplicates, style = typo.body.copy(color = c.ink))
        }
        Spacer(Modifier.height(10.dp))
        // Only the preview list for the current entity is shown; the other list in the state is
        // ignored. Both tables have the same three columns and differ only in row type.
        if (state.entity == ContactImportEntity.Customer) {
            DataTable(
                columns =
                    listOf(
                        RdColumn(ContactsStrings.colName, RdColumnWidth.Weighted()) { row: CustomerCsvPreviewRow ->
                            BasicText(row.name)
                        },
                        RdColumn(ContactsStrings.colCity, RdColumnWidth.Fixed(140.dp)) { row: CustomerCsvPreviewRow ->
                            BasicText(row.city.orEmpty())
                        },
                        RdColumn("Status", RdColumnWidth.Fixed(120.dp)) { row: CustomerCsvPreviewRow ->
                            if (row.errors.isNotEmpty()) {
                                StatusChip(text = row.errors.first(), tone = RdTone.Red)
                            } else {
                                StatusChip(text = if (row.isDuplicate) "Duplikat" else "Neu", tone = if (row.isDuplicate) RdTone.Amber else RdTone.Green)
                            }
                        },
                    ),
                rows = state.customerPreview,
                rowKey = { it: CustomerCsvPreviewRow -> it.rowIndex },
                modifier = Modifier.fillMaxWidth().height(300.dp),
            )
        } else {
            DataTable(
                columns =
                    listOf(
                        RdColumn(ContactsStrings.colName, RdColumnWidth.Weighted()) { row: SupplierCsvPreviewRow ->
                            BasicText(row.name)
                        },
                        RdColumn(ContactsStrings.colCity, RdColumnWidth.Fixed(140.dp)) { row: SupplierCsvPreviewRow ->
                            BasicText(row.city.orEmpty())
                        },
                        RdColumn("Status", RdColumnWidth.Fixed(120.dp)) { row: SupplierCsvPreviewRow ->
                            if (row.errors.isNotEmpty()) {
                                StatusChip(text = row.errors.first(), tone = RdTone.Red)
                            } else {
                                StatusChip(text = if (row.isDuplicate) "Duplikat" else "Neu", tone = if (row.isDuplicate) RdTone.Amber else RdTone.Green)
                            }
                        },
                    ),
                rows = state.supplierPreview,
                rowKey = { it: SupplierCsvPreviewRow -> it.rowIndex },
                modifier = Modifier.fillMaxWidth().height(300.dp),
            )
        }
    }
}

@Composable
private fun StepImport(state: ContactsImportUiState, navigator: Navigator) {
    val typo = RdTheme.typography
    val c = RdTheme.colors
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // importedCount stays null until the view model reports a result. Until then only an
        // ellipsis placeholder is shown.
        val imported = state.importedCount
        if (imported != null) {
            Banner(
                variant = RdBannerVariant.Success,
                message = ContactsStrings.wizardImportSummary(imported),
            )
            Spacer(Modifier.height(16.dp))
            // This is the only way to leave the wizard from the last step, because the scaffold
            // hides Next there and back is disabled once a count exists.
            PrimaryButton("Fertig", { navigator.back() })
        } else {
            BasicText("…", style = typo.body.copy(color = c.muted))
        }
    }
}
