package de.jalletix.app.screenshots

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.AccountingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.accounting.AccountsViewModel
import de.jalletix.app.screens.accounting.BookingEditorViewModel
import de.jalletix.app.screens.accounting.JournalViewModel
import de.jalletix.app.screens.catalog.CatalogImportUiState
import de.jalletix.app.screens.dashboard.DashboardViewModel
import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.app.screens.tax.TaxViewModel
import de.jalletix.domain.catalog.csv.CatalogCsvColumnMapping
import de.jalletix.domain.catalog.csv.CatalogCsvParseResult
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.ui.theme.RdPlatform
import java.io.File
import java.nio.file.Files
import org.koin.core.Koin

// `content` opens the screen inside that platform's root layout, so each platform gets its own pass.
private fun renderCatalogSpecialScreenshots(outDir: File, koin: Koin) {
    // CatalogCsvColumnMapping.guess works from these header texts, so changing them changes the
    // column roles shown in the wizard.
    val header = listOf("Art.-Nr.", "Bezeichnung", "Beschreibung", "Typ", "Einheit", "Netto", "USt-Satz")
    val rows = listOf(
        listOf("LEI-100", "Elektroplanung", "Erstellung eines Elektroplans", "Leistung", "Std.", "78,00", "19"),
        listOf("ART-2210", "NYM-J 3x1,5 mm\u00b2", "Mantelleitung", "Material", "m", "1,2900", "19"),
    )
    // The result is built directly, not parsed from a file, so the wizard shows a ';'-delimited
    // UTF-8 file without any disk access.
    val parsed = CatalogCsvParseResult(header = header, rows = rows, delimiter = ';', encoding = "UTF-8")
    val sample = CatalogImportUiState(
        step = 2,
        fileName = "artikel_import.csv",
        parse = parsed,
        mapping = CatalogCsvColumnMapping.guess(parsed.header),
    )
    // Navigate via the Koin root-scope Navigator; resetTo rewrites the whole stack.
    val navigator = koin.scopeRegistry.rootScope.get<Navigator>()
    // The stack is replaced before rendering, so RdMockRoot gets the wizard as its only route.
    navigator.resetTo(Route.CatalogCsvImportWizard)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_catalog_csv_import_wizard_step3", 1.0f, platform) {
            // Every shot uses a fixed 1280 × 800 dp box so the images from both platforms have the
            // same size.
            Box(Modifier.size(1280.dp, 800.dp)) {
                RdMockRoot(platform, navigator) {
                    CatalogCsvImportWizardScreen(
                        state = sample,
                        onColumnRole = {},
                        onDelimiterChange = {},
                        onEncodingChange = {},
                        onHeaderRow = {},
                        onNext = {},
                        onBack = {},
                        onImport = {},
                        onDone = {},
                    )
                }
            }
        }
    }
}


private fun renderAccountingSpecialScreenshots(outDir: File, koin: Koin) {
    // Navigate via the Koin root-scope Navigator.
    val navigator = koin.scopeRegistry.rootScope.get<Navigator>()
    // The journal with its filter panel open and a filter applied, one screenshot per platform.
    val journalVm = koin.scopeRegistry.rootScope.get<JournalViewModel>()
    // The filter panel and filter are set on the view model before navigating, so the first frame
    // already shows them open and applied.
    journalVm.toggleFilterPanel()
    // Account 1200 is the same account number that is selected later on the Konten screen.
    journalVm.updateFilter { it.copy(actorId = "colleague", accountId = "1200", dateFrom = "2026-10-01") }
    navigator.resetTo(Route.Accounting())
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_accounting_journal_filtered", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { RdMockRoot(platform, navigator) { AccountingRoot(journalVm) } }
        }
    }
    // An unbalanced booking draft: 100,00 debit against 80,00 credit.
    val unbalancedVm = koin.scopeRegistry.rootScope.get<BookingEditorViewModel>()
    // With null, the editor starts a fresh draft. Its seed lines and account list are read from
    // the state right after.
    unbalancedVm.load(null)
    val seedLines = unbalancedVm.state.value.lines
    val buerobedarfId = unbalancedVm.state.value.accounts.firstOrNull { acc -> acc.role == "OFFICE_SUPPLIES" }?.id
    val bankId = unbalancedVm.state.value.accounts.firstOrNull { acc -> acc.role == "BANK" }?.id
    // If the seed draft has fewer than two lines, or no account carries the OFFICE_SUPPLIES or
    // BANK role, this screenshot is skipped without any error.
    if (seedLines.size >= 2 && buerobedarfId != null && bankId != null) {
        unbalancedVm.setLineAccount(seedLines[0].key, buerobedarfId)
        // Debit 100,00 against credit 80,00 leaves a 20,00 difference, which keeps the draft
        // unbalanced.
        unbalancedVm.setLineDebit(seedLines[0].key, "100,00")
        unbalancedVm.setLineAccount(seedLines[1].key, bankId)
        unbalancedVm.setLineCredit(seedLines[1].key, "80,00")
        navigator.resetTo(Route.BookingEditor())
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_booking_unbalanced", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) {
                    RdMockRoot(platform, navigator) {
                        AccountingBookingEditorScreen(
                            checks = unbalancedVm.state.value,
                            onLineAccount = { key, v -> unbalancedVm.setLineAccount(key, v) },
                            onLineDebit = { key, v -> unbalancedVm.setLineDebit(key, v) },
                            onLineCredit = { key, v -> unbalancedVm.setLineCredit(key, v) },
                            onAddLine = { unbalancedVm.addLine() },
                            onRemoveLine = { key -> unbalancedVm.removeLine(key) },
                            onDateChange = { d -> unbalancedVm.setDate(d) },
                            onTextChange = { t -> unbalancedVm.setText(t) },
                            onSave = {},
                            onSaveAndPost = {},
                            onPost = {},
                            onClose = {},
                            onStornoReasonChange = { r -> unbalancedVm.setStornoReason(r) },
                            onConfirmStorno = {},
                            onDismissStorno = { unbalancedVm.closeStornoConfirm() },
                            onDismiss = { unbalancedVm.dismissError() },
                        )
                    }
                }
            }
        }
    }
    val session = koin.scopeRegistry.rootScope.get<CompanySession>()
    val db = session.requireDb()
    // The storno confirm dialog for the final journal entry KA-0927.
    val kontoFuehrung = db.accountingQueries
        .selectJournalEntriesByCompany(session.requireCompanyId(), null, null, "FINAL", 1000L, 0L)
        .executeAsList()
        .firstOrNull { it.reference == "KA-0927" }
    // If no FINAL entry with reference KA-0927 is in the returned list, the storno confirm
    // screenshot is skipped.
    if (kontoFuehrung != null) {
        val stornoVm = koin.scopeRegistry.rootScope.get<BookingEditorViewModel>()
        stornoVm.load(kontoFuehrung.id)
        // The dialog is opened after load, so it shows the entry that was just loaded.
        stornoVm.openStornoConfirm()
        navigator.resetTo(Route.BookingEditor(kontoFuehrung.id, kontoFuehrung.reference))
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_storno_confirm", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) {
                    RdMockRoot(platform, navigator) {
                        AccountingBookingEditorScreen(
                            checks = stornoVm.state.value,
                            onLineAccount = {}, onLineDebit = {}, onLineCredit = {},
                            onAddLine = {}, onRemoveLine = {}, onDateChange = {},
                            onTextChange = {}, onSave = {}, onSaveAndPost = {}, onPost = {},
                            onClose = {}, onStornoReasonChange = {}, onConfirmStorno = {},
                            onDismissStorno = {}, onDismiss = {},
                        )
                    }
                }
            }
        }
    }

    // Konten with the bank account 1200 selected.
    val account = db.accountingQueries
        .selectAccountByCompanyAndNumber(session.requireCompanyId(), "1200")
        .executeAsOneOrNull()
    // Without an account numbered 1200 for this company, the Konten screenshot is skipped.
    if (account != null) {
        val accountsVm = koin.scopeRegistry.rootScope.get<AccountsViewModel>()
        accountsVm.selectAccount(account.id)
        navigator.resetTo(Route.Accounting(AccountingTab.Accounts))
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_konten_bank_selected", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) { RdMockRoot(platform, navigator) { AccountingRoot(accountsVm) } }
            }
        }
    }
}


/** v6 screenshots: the DATEV export form, its list and the success panel after a real export,
 *  the dashboard chart in its hover state and with quarterly granularity, and the UStVA form
 *  with a month selected and a row marked. */
private fun renderV6SpecialScreenshots(outDir: File, koin: Koin) {
    val navigator = koin.scopeRegistry.rootScope.get<Navigator>()
    // The DATEV export writes to disk, so it goes into a throwaway temp directory.
    val tmpRoot = Files.createTempDirectory("jalletix-datev-shots").toFile()
    navigator.resetTo(Route.Reports(ReportsTab.Eur))
    val vm = koin.scopeRegistry.rootScope.get<DatevExportViewModel>()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_form", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                RdMockRoot(platform, navigator) { Scaffold { pad -> Box(Modifier.padding(pad)) { ReportsRoot(vm) } } }
            }
        }
    }
    // The toggle changes shared view model state; it is done between render passes so each file
    // name matches what it shows.
    vm.toggleList()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_list", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                RdMockRoot(platform, navigator) { Scaffold { pad -> Box(Modifier.padding(pad)) { ReportsRoot(vm) } } }
            }
        }
    }
    // The second toggle closes the list again, so the success panel after the export appears on
    // the form, not on the list.
    vm.toggleList()
    // A real export, once: the form now shows the success panel.
    vm.export(tmpRoot)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_success", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                RdMockRoot(platform, navigator) { Scaffold { pad -> Box(Modifier.padding(pad)) { ReportsRoot(vm) } } }
            }
        }
    }

    val dashVm = koin.scopeRegistry.rootScope.get<DashboardViewModel>()
    // The snapshot is taken before the granularity change further down, so the hover shots show
    // the granularity in effect here. The copy sets hoveredBar = 2 only for rendering and leaves
    // the view model's own state untouched.
    val dashSeed = dashVm.state.value
    navigator.resetTo(Route.Dashboard)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_dashboard_chart_hover", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { RdMockRoot(platform, navigator) { DashboardMockContent(dashSeed.copy(hoveredBar = 2), dashVm) } }
        }
    }
    // The granularity toggle in its quarter state, Mac only.
    dashVm.setGranularity(ChartGranularity.QUARTER)
    // Only a Mac file is written for the quarter state, so no win_ counterpart exists.
    render(outDir, "mac_dashboard_chart_quarter", 1.0f, RdPlatform.Mac) {
        // This reads dashVm.state.value afresh rather than dashSeed, so it picks up the quarter
        // granularity set just above.
        Box(Modifier.size(1280.dp, 800.dp)) { RdMockRoot(RdPlatform.Mac, navigator) { DashboardMockContent(dashVm.state.value, dashVm) } }
    }

    val taxVmV6 = koin.scopeRegistry.rootScope.get<TaxViewModel>()
    // Month 9 of 2026 is selected and row "81" is marked before navigating, so both platform shots
    // show the same selection.
    taxVmV6.selectPeriod(TaxPeriodKey.month(2026, 9))
    taxVmV6.toggleRow("81")
    navigator.resetTo(Route.Tax())
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_tax_ustva_month", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { RdMockRoot(platform, navigator) { Scaffold { pad -> Box(Modifier.padding(pad)) { TaxRoot(taxVmV6) } } } }
        }
    }
}
