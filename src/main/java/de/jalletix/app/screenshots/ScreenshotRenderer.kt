/*
 * Renders the app's screenshots headlessly. main seeds a temporary database through Koin, fixes
 * the clock and picks the language, then works through the screenshot sets that system properties
 * select. Each set moves the shared root-scope Navigator with resetTo and primes view models
 * before it calls render. render draws a composable into an off-screen ImageComposeScene over
 * several frames and writes a PNG named after the shot. Platform wrappers add the Windows
 * in-window chrome or leave the Mac layout bare, and ShellWrapper places a body inside the app
 * shell. The navigator and view models from koin.get are shared across sets, so each set must set
 * its route and state just before its renders.
 */
package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.materialkolor.rememberDynamicMaterialThemeState
import de.jalletix.app.di.appModules
import de.jalletix.app.i18n.EnDictionary
import de.jalletix.app.isChromeless
import de.jalletix.app.navigation.Screens
import de.jalletix.app.overlays.CompanySwitcherPopover
import de.jalletix.app.screens.sales.InvoicesScreen
import de.jalletix.app.screens.onboarding.ONBOARDING_STEP_COUNT
import de.jalletix.app.screens.onboarding.OnboardingScreen
import org.koin.compose.viewmodel.koinViewModel
import de.jalletix.app.screens.tax.TaxScreen
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import de.jalletix.app.navigation.AccountingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.TaxTab
import de.jalletix.app.overlays.CommandPalette
import de.jalletix.app.screens.accounting.AccountingFrame
import de.jalletix.app.screens.accounting.AccountsBody
import de.jalletix.app.screens.accounting.AccountsViewModel
import de.jalletix.app.screens.accounting.BookingEditorBody
import de.jalletix.app.screens.accounting.BookingEditorViewModel
import de.jalletix.app.screens.accounting.JournalBody
import de.jalletix.app.screens.accounting.JournalFilterUiState
import de.jalletix.app.screens.accounting.JournalViewModel
import de.jalletix.app.screens.analysis.AnalysisBody
import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.app.screens.catalog.CatalogCsvImportWizardBody
import de.jalletix.app.screens.catalog.CatalogCsvImportWizardViewModel
import de.jalletix.app.screens.catalog.CatalogImportUiState
import de.jalletix.app.screens.contacts.CustomerEditorBody
import de.jalletix.app.screens.contacts.CustomerEditorUiState
import de.jalletix.app.screens.contacts.CustomerEditorViewModel
import de.jalletix.app.screens.contacts.CustomersBody
import de.jalletix.app.screens.contacts.CustomersUiState
import de.jalletix.app.screens.contacts.CustomersViewModel
import de.jalletix.app.screens.dashboard.DashboardBody
import de.jalletix.app.screens.dashboard.DashboardScreen
import de.jalletix.app.screens.dashboard.DashboardUiState
import de.jalletix.app.screens.dashboard.DashboardViewModel
import de.jalletix.app.screens.datevexport.DatevExportDialog
import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingState
import de.jalletix.app.screens.onboarding.OnboardingViewModel
import de.jalletix.app.screens.tax.TaxViewModel
import de.jalletix.app.shell.Shell
import de.jalletix.app.shell.ShellUiState
import de.jalletix.app.shell.Sidebar
import de.jalletix.app.shell.Toolbar
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.window.WinChromeScaffold
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.catalog.csv.CatalogCsvColumnMapping
import de.jalletix.domain.catalog.csv.CatalogCsvParseResult
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDuplicateDetector
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.CustomerTimelineQuery
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.ui.components.Gallery
import de.jalletix.ui.i18n.I18n
import de.jalletix.ui.i18n.Language
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdSeedColor
import de.jalletix.ui.theme.RdTheme
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.dsl.module

// Shot size from `rd.shots.size` as `<width>x<height>`, falling back to 1440x900.
private val shotSize: Pair<Int, Int> = System.getProperty("rd.shots.size")
    ?.split('x')
    ?.takeIf { it.size == 2 }
    ?.let { (w, h) -> (w.toIntOrNull() ?: 1440) to (h.toIntOrNull() ?: 900) }
    ?: (1440 to 900)
/**
 * Parsing examples for shotSize: "1920x1080" gives 1920 x 1080; "1920xabc" keeps 1920 and falls
 * back to 900 for the height; "1920" splits into one part, so both values fall back to 1440 x 900.
 * WIDTH and HEIGHT set the pixel size of every scene render creates, and they also set the dp size
 * of the Windows chrome window state.
 */
private val WIDTH = shotSize.first
private val HEIGHT = shotSize.second
/**
 * render draws one frame at time zero and then SETTLE_FRAMES more, sleeping SETTLE_MS before each.
 * With 4 and 150 that is 600 ms of real waiting per image, and the last frame time is 600,000,000
 * ns.
 */
private const val SETTLE_FRAMES = 4
private const val SETTLE_MS = 150L
/**
 * Only the exact string "true" turns on the empty-company run. It switches seeding to
 * seedEmptyCompany and makes main stop after renderEmptyCompanySet.
 */
private val EMPTY_COMPANY = System.getProperty("rd.shots.empty") == "true"
/**
 * Any value other than "win", including a missing property, gives the Mac platform. Only
 * renderStoreShots reads this value.
 */
private val storePlatform = if (System.getProperty("rd.shots.platform") == "win") RdPlatform.Windows else RdPlatform.Mac

/**
 * Renders the product screenshots.
 *
 * Output directory: `-Drd.shots.out=…` (default `build/screenshots`).
 */
fun main() {
    // A new temp directory per run holds the seeded data. Its path is set as rd.dataRoot before
    // startKoin, so it is in place when the modules are built.
    val dataRoot = Files.createTempDirectory("jalletix-screenshots").toFile()
    System.setProperty("rd.dataRoot", dataRoot.absolutePath)
    // Run coroutines inline so no worker threads outlive the render.
    AppDispatchers.io = Dispatchers.Unconfined

    // Seeding runs before the clock override below, so the seeders work with the AppClock that
    // appModules defines. Only lookups of AppClock made after the override get the fixed clock.
    val app = startKoin { modules(appModules) }
    val koin = app.koin
    // runBlocking waits for seeding to finish; work sent to AppDispatchers.io runs inline on this
    // thread because io was set to Unconfined above.
    if (EMPTY_COMPANY) runBlocking { seedEmptyCompany(koin) }
    else runBlocking { seedDemo(koin) }
    val fixedClock = FixedAppClock(koin.get<DemoSeeder>().fixedNow)
    // allowOverride = true replaces the AppClock definition from appModules with a FixedAppClock
    // built from DemoSeeder's fixedNow. The fixedNow value is read in both the demo and the
    // empty-company mode.
    koin.loadModules(listOf(module { single<AppClock> { fixedClock } }), allowOverride = true)

    // The English dictionary is loaded in every run. The language switches to EN only when
    // rd.shots.lang is "en"; that branch also starts a fresh sorted set of misses and stores the
    // choice in AppPreferences. The misses are written to i18n_misses.txt at the end of the
    // analysis-only run and the full run, whenever they are non-null.
    I18n.load(EnDictionary.load())
    if (System.getProperty("rd.shots.lang") == "en") {
        I18n.language = Language.EN
        I18n.misses = sortedSetOf()
        koin.get<AppPreferences>().setLanguage("en")
    }
    // If the directory cannot be created, nothing fails here; the first writeBytes in render
    // throws instead.
    val outDir = File(System.getProperty("rd.shots.out") ?: "build/screenshots").apply { mkdirs() }

    // The modes are checked in this order: empty company, then rd.shots.only=store, then
    // rd.shots.only=analysis. Each returns early, so only a run that matches none of them renders
    // the full set below.
    if (EMPTY_COMPANY) {
        renderEmptyCompanySet(outDir, koin)
        println("Empty-company screenshots written to ${outDir.absolutePath}")
        return
    }

    // Store shots only.
    if (System.getProperty("rd.shots.only") == "store") {
        renderStoreShots(outDir, koin)
        return
    }
    if (System.getProperty("rd.shots.only") == "analysis") {
        renderAnalysisScreenshots(outDir, koin)
        I18n.misses?.let { misses -> File(outDir, "i18n_misses.txt").writeText(misses.joinToString("\n")) }
        return
    }

    // Feature gallery — render at 1x and 2x.
    val gallery = listOf<Pair<String, @Composable () -> Unit>>(
        "gallery" to { FeatureGalleryShot() },
        "dashboard" to { RdTheme(RdPlatform.Mac) { DashboardScreen(Route.Dashboard) } },
        "invoices" to { RdTheme(RdPlatform.Mac) { InvoicesScreen(Route.Invoices) } },
        "settings" to { RdTheme(RdPlatform.Mac) { Screens(Route.Settings()) } },
        "command_palette" to { RdTheme(RdPlatform.Mac) { CommandPaletteOverlayPreview() } },
    )
    // Each gallery entry is rendered twice into the same WIDTH x HEIGHT image. The plain name is
    // at density 1, and name@2x is at density 2, where the content has half as many dp to lay out
    // (720 x 450 dp at the default size).
    gallery.forEach { (name, content) ->
        render(outDir, name, 1f, content = content)
        render(outDir, "$name@2x", 2f, content = content)
    }
    // The two chrome previews build their own Navigator instances, so they do not depend on the
    // route of the shared one.
    render(outDir, "mac_chrome", 1f, RdPlatform.Mac) { MacChromePreview() }
    render(outDir, "win_chrome", 1f, RdPlatform.Windows) { WinChromePreviewContent() }

    // Full app shells.
    val navigator = koin.get<Navigator>()
    // Both shell shots read the route from the same navigator, so a single resetTo puts both on
    // the dashboard.
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_shell_dashboard", 1f, RdPlatform.Mac) { RoutePreview(navigator, RdPlatform.Mac) }
    render(outDir, "win_shell_dashboard", 1f, RdPlatform.Windows) { RoutePreview(navigator, RdPlatform.Windows) }

    // Every screen, in both platforms — driven by the screen registry, so adding a screen adds it.
    allFeatureScreenshots.forEach { spec -> renderRouteBothPlatforms(outDir, spec, navigator) }

    // The registry loop leaves the navigator at the last spec's route, so it is reset to the
    // dashboard before the switcher shot.
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_company_switcher", 1f, RdPlatform.Mac) {
        RdTheme(RdPlatform.Mac) {
            // The 1180 x 760 dp Box takes the light background of the dynamic theme seeded from
            // RdSeedColor, and the rest of the image keeps render's canvas colour. The popover is
            // composed after Shell in the same Box, so it is drawn on top.
            Box(modifier = Modifier.size(1180.dp, 760.dp).background(color = com.materialkolor.rememberDynamicMaterialThemeState(de.jalletix.ui.theme.RdSeedColor, isDark = false).colorScheme.background)) {
                Shell(navigator, onOpenPalette = {})
                CompanySwitcherPopover(onDismiss = {})
            }
        }
    }
    // These sets run in this order on the shared navigator and the Koin view models. Each one sets
    // its own route with resetTo before drawing.
    renderCompanyWizardSteps(outDir, koin)
    renderContactsSpecialScreenshots(outDir, koin)
    renderCatalogSpecialScreenshots(outDir, koin)
    renderAccountingSpecialScreenshots(outDir, koin)
    renderDatevDashboardTaxSpecialScreenshots(outDir, koin)
    renderOverlaySpecialScreenshots(outDir, koin)
    renderAnalysisScreenshots(outDir, koin)
    I18n.misses?.let { misses -> File(outDir, "i18n_misses.txt").writeText(misses.joinToString("\n")) }
    println("Screenshots written to ${outDir.absolutePath}")
}

// ── Screenshot sets ──────────────────────────────────────────────────────────────────────────

private fun renderEmptyCompanySet(outDir: File, koin: org.koin.core.Koin) {
    // Only the Mac shell dashboard is rendered on its own here. After it comes every registry spec
    // that passes the two filters below, on both platforms.
    val navigator = koin.get<Navigator>()
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_shell_dashboard", 1f, RdPlatform.Mac) { RoutePreview(navigator, RdPlatform.Mac) }
    val chromeless = setOf("welcome", "onboarding", "restore", "wizard")
    allFeatureScreenshots.forEach { spec ->
        // Only the main content: skip specs that need a setup (dialogs, sheets) and the first-run screens.
        if (spec.setup != null) return@forEach
        // The match is by substring, so any spec name that contains one of these words, such as a
        // hypothetical "onboarding_step2", is skipped.
        if (chromeless.any { spec.name.contains(it) }) return@forEach
        // Some screens may not be reachable without data; log them and go on with the rest.
        runCatching { renderRouteBothPlatforms(outDir, spec, navigator) }
            .onFailure { println("SKIPPED ${spec.name}: ${it::class.simpleName}: ${it.message}") }
    }
}

/**
 * Makes two shot pairs from states built by hand from the seeded database: the new-customer editor
 * with a duplicate warning, and the customer list with one customer selected. Both states are
 * passed straight into the body composables rather than loaded by a view model.
 */
private fun renderContactsSpecialScreenshots(outDir: File, koin: org.koin.core.Koin) {
    val session = koin.get<CompanySession>()
    val db = session.requireDb()
    val cid = session.requireCompanyId()
    // The detector is queried with only a company name; email, VAT id and customer number are
    // passed as null.
    val dupes = CustomerDuplicateDetector
        .findDuplicates(db, cid, name = "Hofmann Bau GmbH", email = null, vatId = null, customerNumber = null)
    val sample = CustomerEditorUiState(
        loading = false, type = ContactType.COMPANY,
        companyName = "Hofmann Bau GmbH", street = "Gohliser Str. 12", postalCode = "04105", city = "Leipzig",
        email = "info@hofmann-bau.de", duplicates = dupes,
    )
    val navigator = koin.get<Navigator>()
    // The editor route is set before rendering so that the Shell drawn around the body reads it
    // from the navigator.
    navigator.resetTo(Route.CustomerEditor())
    // Full app shell (sidebar + content) with the editor shown as overlay.
    listOf(RdPlatform.Mac, RdPlatform.Windows).forEach { platform ->
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_customer_editor_new_duplicate", 1f, platform) {
            renderContactsEditorScreen(platform, navigator, sample, koin)
        }
    }
    // Takes at most 500 customers, starting at offset 0.
    val page = CustomerRepository.page(db, cid, false, null, 500, 0)
    // If no customer has this number, the function returns here. The editor shots are already
    // written, but the list shots are left out.
    val target = CustomerRepository.getByNumber(db, cid, "K-10031") ?: return
    // Open amounts are integer cents turned into Money at scale 2, so 12345 cents becomes 123.45.
    // Rows with a null customer id, or with zero or negative open cents, are dropped, so the map
    // holds only customers with something open.
    val openByCustomer = db.contactsQueries.selectCustomerOpenAmounts(cid).executeAsList()
        .mapNotNull { r -> val cust = r.customer_id ?: return@mapNotNull null; if ((r.open_cents) > 0L) cust to Money.of(Decimal.ofUnscaled(r.open_cents, 2)) else null }
        .toMap()
    // Contact persons, tags, timeline and notes of the selected customer are all loaded up front,
    // so the body has the full detail panel on its first frame.
    val state = CustomersUiState(
        loading = false,
        customers = page,
        openByCustomer = openByCustomer,
        selectedId = target.id,
        selected = target,
        contactPersons = CustomerRepository.contactPersons(db, ContactKind.CUSTOMER, target.id),
        tags = CustomerRepository.tagsFor(db, ContactKind.CUSTOMER, target.id),
        timeline = CustomerTimelineQuery.forCustomer(db, cid, target.id),
        notes = CustomerRepository.notes(db, target.id),
    )
    // The editor route is still set from above, so the list shots switch the shared navigator to
    // the customers route first.
    navigator.resetTo(Route.Customers)
    listOf(RdPlatform.Mac, RdPlatform.Windows).forEach { platform ->
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_customers_stadtwerke_selected", 1f, platform) {
            renderContactsCustomersScreen(platform, navigator, state, koin)
        }
    }
}


// `content` opens the screen inside that platform's root layout, so each platform gets its own pass.
private fun renderCatalogSpecialScreenshots(outDir: File, koin: Koin) {
    // These header texts are what CatalogCsvColumnMapping.guess works on, so the mapping step
    // shows the assignment guessed from them. The two rows use the same semicolon delimiter that
    // the parse result records.
    val header = listOf("Art.-Nr.", "Bezeichnung", "Beschreibung", "Typ", "Einheit", "Netto", "USt-Satz")
    val rows = listOf(
        listOf("LEI-100", "Elektroplanung", "Erstellung eines Elektroplans", "Leistung", "Std.", "78,00", "19"),
        listOf("ART-2210", "NYM-J 3x1,5 mm\u00b2", "Mantelleitung", "Material", "m", "1,2900", "19"),
    )
    val parsed = CatalogCsvParseResult(header = header, dataRows = rows, delimiter = ';', encodingLabel = "UTF-8")
    // The shot is named _step3, which matches stepIndex 2 if the steps count from zero.
    val sample = CatalogImportUiState(
        stepIndex = 2,
        fileName = "artikel_import.csv",
        parsed = parsed,
        mapping = CatalogCsvColumnMapping.guess(parsed.header),
    )
    // Navigate via the Koin root-scope Navigator; resetTo rewrites the whole stack.
    val navigator = koin.get<Navigator>()
    // The stack is replaced before rendering, so the shell gets the wizard as its only route.
    navigator.resetTo(Route.CatalogCsvImportWizard)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_catalog_csv_import_wizard_step3", 1.0f, platform) {
            // Modifier.size is bounded by the incoming constraints. At the default 1440 x 900 and
            // density 1 the shot fills 1280 x 800 dp and leaves canvas at the right and bottom; on
            // a smaller surface the box shrinks to fit.
            Box(Modifier.size(1280.dp, 800.dp)) {
                renderCatalogImportScreen(platform, navigator, sample, koin)
            }
        }
    }
}


/**
 * Makes up to four shot pairs, in order: the filtered journal, an unbalanced draft, the reversal
 * confirmation and the accounts tab. The last three each depend on a database lookup and are
 * skipped when that lookup finds nothing.
 */
private fun renderAccountingSpecialScreenshots(outDir: File, koin: Koin) {
    // Navigate via the Koin root-scope Navigator.
    val navigator = koin.get<Navigator>()
    // The journal with its filter panel open and a filter applied, one screenshot per platform.
    val journalVm = koin.get<JournalViewModel>()
    journalVm.toggleFilterPanel()
    // Account 1200 is the same account number that is selected later on the Konten screen.
    // The filter holds the account's id and the date as the field shows it (TT.MM.JJJJ).
    val filterSession = koin.get<CompanySession>()
    val account1200 = filterSession.requireDb().accountingQueries
        .selectAccountByCompanyAndNumber(filterSession.requireCompanyId(), "1200").executeAsOneOrNull()?.id
    // If account 1200 is not found, accountId is null and only the date part of the filter is set.
    journalVm.updateFilter { it.copy(accountId = account1200, fromDate = "01.10.2026") }
    navigator.resetTo(Route.Accounting())
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_accounting_journal_filtered", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { renderJournalScreen(platform, navigator, journalVm) }
        }
    }
    // An unbalanced booking draft: 100,00 debit against 80,00 credit.
    val unbalancedVm = koin.get<BookingEditorViewModel>()
    // load(null) opens a new draft, and its first two seed lines are reused below.
    unbalancedVm.load(null)
    val seedLines = unbalancedVm.state.value.lines
    // Accounts are chosen by role, not by number, taking the first account with each role.
    val buerobedarfId = unbalancedVm.state.value.accounts.firstOrNull { acc -> acc.role == "OFFICE_SUPPLIES" }?.id
    val bankId = unbalancedVm.state.value.accounts.firstOrNull { acc -> acc.role == "BANK" }?.id
    // The shot needs at least two seed lines and both role accounts, otherwise no unbalanced shot
    // is made. With 100,00 debit and 80,00 credit the draft is off by 20,00.
    if (seedLines.size >= 2 && buerobedarfId != null && bankId != null) {
        unbalancedVm.setLineAccount(seedLines[0].key, buerobedarfId)
        unbalancedVm.setLineDebit(seedLines[0].key, "100,00")
        unbalancedVm.setLineAccount(seedLines[1].key, bankId)
        unbalancedVm.setLineCredit(seedLines[1].key, "80,00")
        navigator.resetTo(Route.BookingEditor())
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_booking_unbalanced", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) {
                    renderBookingEditorScreen(platform, navigator, unbalancedVm)
                }
            }
        }
    }
    // A second CompanySession lookup; its database serves both the reversal and the accounts
    // sections below.
    val session = koin.get<CompanySession>()
    val db = session.requireDb()
    // The storno confirm dialog for the final journal entry KA-0927.
    val kontoFuehrung = db.accountingQueries
        .selectJournalEntriesByCompany(session.requireCompanyId(), null, null, "FINAL", 1000L, 0L)
        .executeAsList()
        .firstOrNull { it.reference == "KA-0927" }
    // Only the first 1000 final entries are searched. If KA-0927 is not among them, the reversal
    // shots are skipped.
    if (kontoFuehrung != null) {
        val stornoVm = koin.get<BookingEditorViewModel>()
        // The entry is loaded before openStornoConfirm, so the confirmation opens on the loaded
        // entry. The route carries the same id and reference for the shell around it.
        stornoVm.load(kontoFuehrung.id)
        stornoVm.openStornoConfirm()
        navigator.resetTo(Route.BookingEditor(kontoFuehrung.id, kontoFuehrung.reference))
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_storno_confirm", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) {
                    renderStornoScreen(platform, navigator, stornoVm)
                }
            }
        }
    }

    // Konten with the bank account 1200 selected.
    val account = db.accountingQueries
        .selectAccountByCompanyAndNumber(session.requireCompanyId(), "1200")
        .executeAsOneOrNull()
    // Skipped when account 1200 does not exist. selectAccount runs before the renders, so
    // AccountsBody reads the selection from the state on its first frame.
    if (account != null) {
        val accountsVm = koin.get<AccountsViewModel>()
        accountsVm.selectAccount(account.id)
        navigator.resetTo(Route.Accounting(AccountingTab.Accounts))
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            render(outDir, "${prefix}_accounting_konten_bank_selected", 1.0f, platform) {
                Box(Modifier.size(1280.dp, 800.dp)) { AccountingShellShot(platform, navigator, accountsVm) }
            }
        }
    }
}


/** Special screenshots: the DATEV export form, its list and the success panel after a real export,
 *  the dashboard chart in its hover state and with quarterly granularity, and the UStVA form
 *  with a month selected and a row marked. */
private fun renderDatevDashboardTaxSpecialScreenshots(outDir: File, koin: Koin) {
    val navigator = koin.get<Navigator>()
    // The DATEV export writes to disk, so it goes into a throwaway temp directory.
    val tmpRoot = Files.createTempDirectory("jalletix-datev-shots").toFile()
    // All three export shot pairs are drawn over the reports route set here.
    navigator.resetTo(Route.Reports(ReportsTab.Eur))
    // The three DatevWizardShot composables draw the same dialog over the shell. What each pair
    // shows is set by this view model's state at the moment of its render: form, then list, then
    // success.
    val vm = koin.get<DatevExportViewModel>()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_form", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                DatevWizardShotOne(platform, navigator, vm)
            }
        }
    }
    // The first toggleList opens the list for the second pair, and the second closes it again, so
    // the export runs with the form showing.
    vm.toggleList()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_list", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                DatevWizardShotTwo(platform, navigator, vm)
            }
        }
    }
    vm.toggleList()
    // A real export, once: the form now shows the success panel.
    vm.export(tmpRoot)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_datev_success", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) {
                DatevWizardShotThree(platform, navigator, vm)
            }
        }
    }

    val dashVm = koin.get<DashboardViewModel>()
    // dashSeed is a snapshot taken before any change. The hover shot gets a copy with hoverIndex =
    // 2, so the hover exists only in that copy and not in the view model.
    val dashSeed = dashVm.state.value
    navigator.resetTo(Route.Dashboard)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_dashboard_chart_hover", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { DashboardShellShot(platform, navigator, dashSeed.copy(hoverIndex = 2), dashVm) }
        }
    }
    // The granularity toggle in its quarter state, Mac only.
    dashVm.setGranularity(ChartGranularity.QUARTER)
    // DashboardMacShot reads dashVm.state.value when it is composed, so it shows the quarter
    // granularity set just before.
    render(outDir, "mac_dashboard_chart_quarter", 1.0f, RdPlatform.Mac) {
        Box(Modifier.size(1280.dp, 800.dp)) { DashboardMacShot(dashVm, navigator) }
    }

    // The period and the toggled row are set on the Koin view model. TaxShellShot copies both into
    // the screen's own view model, because TaxScreen draws from that one.
    val taxVm = koin.get<TaxViewModel>()
    taxVm.selectPeriod(TaxPeriodKey.month(2026, 9))
    taxVm.toggleRow("81")
    navigator.resetTo(Route.Tax())
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_tax_ustva_month", 1.0f, platform) {
            Box(Modifier.size(1280.dp, 800.dp)) { TaxShellShot(platform, navigator, taxVm) }
        }
    }
}

// ── Analysis dashboard ───────────────────────────────────────────────────────

private fun renderAnalysisScreenshots(outDir: File, koin: Koin) {
    val navigator = koin.get<Navigator>()
    val analysisVm = koin.get<AnalysisViewModel>()
    navigator.resetTo(Route.Analysis)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_analysis", density = 1f, platform = platform) {
            analysisScreenshotPage(platform, navigator, analysisVm)
        }
    }
    // Full-page captures
    renderAnalysisScreenshotsFull(outDir, analysisVm, "mac_analysis_full", 8)
    // The first full capture uses the view model's current period with hover index 8. The second
    // switches to the last twelve months, turns comparison off and uses no hover.
    analysisVm.setPeriod(AnalysisPeriod.LAST_12_MONTHS)
    analysisVm.setCompare(false)
    renderAnalysisScreenshotsFull(outDir, analysisVm, "mac_analysis_12m_full", null)
    // Afterwards the view model is set back to this year with comparison on.
    analysisVm.setPeriod(AnalysisPeriod.THIS_YEAR)
    analysisVm.setCompare(true)
}

/**
 * The dialog is composed after the shell in the same parent, so it is drawn over the shell. Its
 * dismiss and open-entry callbacks do nothing.
 */
@Composable
private fun DatevOverShell(navigator: Navigator, vm: DatevExportViewModel) {
    Shell(navigator, {})
    DatevExportDialog(vm, onDismiss = {}, onOpenEntry = {})
}

// ── Route × platform matrix ──────────────────────────────────────────────────

private fun renderRouteBothPlatforms(outDir: File, spec: ScreenshotSpec, navigator: Navigator) {
    // setup runs once, after the route is set and before both platforms render, and teardown runs
    // once after them. Each spec yields two PNGs, or four when at2x adds a density-2 image per
    // platform.
    navigator.resetTo(spec.route)
    spec.setup?.invoke()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        val name = "${prefix}_${spec.name}"
        render(outDir, name, density = 1f, platform = platform) { RoutePreview(navigator, platform) }
        if (spec.at2x) {
            render(outDir, "${name}@2x", density = 2f, platform = platform) { RoutePreview(navigator, platform) }
        }
    }
    spec.teardown?.invoke()
}

@Composable
private fun RoutePreview(navigator: Navigator, platform: RdPlatform) {
    // On Windows the route is framed by the in-window chrome, with a window state of WIDTH x
    // HEIGHT dp and four no-op callbacks. On Mac the route is drawn with no extra chrome.
    val body: @Composable () -> Unit = { routePreviewContent(navigator) }
    if (platform == RdPlatform.Windows) {
        WinChromeScaffold(
            title = "JalleTix",
            windowState = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
            {},
            {},
            {},
            { _, _ -> },
            content = body,
        )
    } else {
        body()
    }
}

// ── Company onboarding wizard steps ──────────────────────────────────────────

private fun renderCompanyWizardSteps(outDir: File, koin: Koin) {
    // Step 0 uses a default OnboardingState, and every later step uses this filled sample with its
    // own step number. The customer import holds a picked file whose content is an empty byte
    // array.
    val sample = OnboardingState(
        maxStep = 5,
        name = "Beispiel Handwerk GmbH",
        owner = "Erika Mustermann",
        street = "Musterweg 1",
        zip = "04105",
        city = "Leipzig",
        email = "info@beispiel-handwerk.example",
        phone = "+49 000 0000000",
        taxNumber = "000/000/00000",
        vatId = "DE000000000",
        adviser = "Kanzlei Beispiel",
        iban = "DE00 0000 0000 0000 0000 00",
        bic = "WELADE8LXXX",
        bank = "Sparkasse Leipzig",
        imports = mapOf(
            OnboardingImport.Customers to
                PickedFile("kunden_export.csv", ByteArray(0), "text/csv"),
        ),
        password = "Beispiel-Passwort1!",
        password2 = "Beispiel-Passwort1!",
    )
    val navigator = koin.get<Navigator>()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        // withIndex pairs each file name with its step number, from 0 to 5.
        for ((step, name) in listOf(
            "welcome",
            "onboarding_step2_firma",
            "onboarding_step3_steuer",
            "onboarding_step4_bank",
            "onboarding_step5_import",
            "onboarding_step6_sicherheit",
        ).withIndex()) {
            val vm = koin.get<OnboardingViewModel>()
            val state = if (step == 0) OnboardingState() else sample.copy(step = step)
            // A step whose screen fails to draw is logged and skipped, as in the empty-company set.
            runCatching {
                // Failures are caught per step, so one broken step does not stop the others, and
                // only the first line of the message is printed.
                render(outDir, "${prefix}_$name", density = 1f, platform = platform) {
                    // The screen's own view model (same store) takes the sample before it is drawn.
                    val screenVm = koinViewModel<OnboardingViewModel>()
                    // render gives each image a fresh ViewModelStore, so koinViewModel returns a
                    // new instance here. remember, keyed on that instance, pushes the state into
                    // it once, before OnboardingScreen reads it.
                    remember(screenVm) { screenVm.update { state } }
                    OnboardingScreen(step = state.step)
                }
            }.onFailure { println("SKIPPED ${prefix}_$name: ${it::class.simpleName}: ${it.message?.lineSequence()?.firstOrNull()}") }
        }
        // The last step is rendered separately with done = true at ONBOARDING_STEP_COUNT - 1.
        render(outDir, "${prefix}_onboarding_step7_fertig", density = 1f, platform = platform) {
            val screenVm = koinViewModel<OnboardingViewModel>()
            // This step is not inside runCatching, so a failure here propagates out of main and
            // ends the run.
            remember(screenVm) { screenVm.update { sample.copy(step = ONBOARDING_STEP_COUNT - 1, done = true) } }
            OnboardingScreen(step = ONBOARDING_STEP_COUNT - 1)
        }
    }
}

/**
 * Hosts [content] inside the desktop shell for [navigator], wrapped in the
 * window chrome that [platform] calls for.
 */
@Composable
fun ShellWrapper(platform: RdPlatform, navigator: Navigator, content: @Composable () -> Unit) {
    WizardChromeWrapper(platform) {
        // The chrome is the outer layer, and the content passed in becomes the Shell's content
        // argument inside it.
        shellWrapperContent(navigator, content)
    }
}

/** On Windows, wraps [content] in the in-window chrome sized to the render surface;
 *  other platforms render [content] as is. */
@Composable
fun WizardChromeWrapper(platform: RdPlatform, content: @Composable () -> Unit) {
    if (platform == RdPlatform.Windows) {
        // The window state only gives the chrome its size: the same WIDTH and HEIGHT numbers used
        // for the image, read as dp.
        WinChromeScaffold(
            title = "JalleTix",
            windowState = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
            onClose = {},
            onMinimize = {},
            onMaximizeRestore = {},
            onDragDelta = { _, _ -> },
        ) { content() }
    } else {
        content()
    }
}

/**
 * Renders [content] into [outDir]/[name].png at the given [density]. Uses
 * an ImageComposeScene so no real window is shown. [platform] defaults to Mac
 * unless overridden; it picks the theme the content is drawn in.
 */
fun render(
    outDir: File,
    name: String,
    density: Float,
    platform: RdPlatform = RdPlatform.Mac,
    content: @Composable () -> Unit,
) {
    // The image is always WIDTH x HEIGHT pixels whatever the density; density only scales how
    // large dp content is drawn within it.
    // A fresh view-model store per image, as AppRoot gives the desk one; cleared after the image.
    val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
    // With density 2 at 1440 x 900, the composition has 720 x 450 dp to lay out in the same pixel
    // image.
    val scene = ImageComposeScene(
        width = WIDTH,
        height = HEIGHT,
        density = Density(density),
    ) {
        // Providing owner here makes view-model lookups inside content, such as koinViewModel, use
        // this image's store.
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
            // Every image is wrapped in RdTheme for its platform and a full-size canvas
            // background. Content that applies its own RdTheme nests inside this one.
            RdTheme(platform) { Box(Modifier.fillMaxSize().background(RdTheme.colors.canvas)) { content() } }
        }
    }
    // Several frames, so the data that the screens load after their first frame is drawn too.
    val data = try {
        // Frame times are in nanoseconds: frame 1 is 150,000,000 and frame 4 is 600,000,000. The
        // sleeps give loading code real time to finish between frames.
        var image = scene.render(0)
        for (frame in 1..SETTLE_FRAMES) {
            Thread.sleep(SETTLE_MS)
            image = scene.render(frame * SETTLE_MS * 1_000_000)
        }
        // Only the last frame is encoded. A null encode result raises an error that names the
        // shot.
        image.encodeToData(EncodedImageFormat.PNG)
            ?: error("Failed to PNG-encode '$name'")
    } finally {
        // finally closes the scene and clears the store even when rendering or encoding throws, so
        // this image's view models are cleared before the next image starts.
        scene.close()
        owner.viewModelStore.clear()
    }
    // A file with the same name is overwritten, so a later run replaces the PNGs of an earlier
    // one.
    val out = File(outDir, "$name.png")
    out.writeBytes(data.bytes)
    println("wrote ${out.name} (${data.bytes.size} bytes, density=$density)")
}

// The component gallery of ui/components.
@Composable
private fun FeatureGalleryShot() {
    RdTheme(RdPlatform.Mac) { Gallery() }
}

@Composable
private fun CommandPaletteOverlayPreview() {
    // The palette is composed after the dashboard in the same parent, so it lies over the
    // dashboard.
    DashboardScreen(Route.Dashboard)
    CommandPalette(onDismiss = {})
}

// Window chrome preview: the sidebar beside a column with the toolbar and an empty canvas.
@Composable
fun MacChromePreview() {
    // A new Navigator keeps this preview independent of the shared one. The toolbar gets true for
    // unread notifications, as the Windows preview does.
    val navigator = Navigator()
    Row(Modifier.fillMaxSize()) {
        Sidebar(ShellUiState(), navigator, {}, {})
        Column(Modifier.weight(1f)) {
            Toolbar(navigator, true, {}, {}, {})
            Box(Modifier.weight(1f).background(RdTheme.colors.canvas))
        }
    }
}

/**
 * Renders the app-store screenshot set: dashboard, invoice editor, e-invoice editor
 * (XRechnung/ZUGFeRD), invoice list, banking, tax and analysis.
 */
private fun renderStoreShots(outDir: File, koin: Koin) {
    val navigator: Navigator = koin.get()
    val session: CompanySession = koin.get()
    val db = session.requireDb()
    val all = db.salesQueries.selectSalesDocumentsByCompanyAndType(
        session.requireCompanyId(), "RECHNUNG",
    ).executeAsList()
    // The e-invoice is searched for only among numbered invoices, while the richest document is
    // picked from all of them, numbered or not. Finding the richest runs one line query per
    // document.
    val invoices = all.filter { it.number != null }

    // Document with the most lines for the classic invoice screenshot.
    val richest = all.maxByOrNull { db.salesQueries.selectLinesByDocument(it.id).executeAsList().size }
    // An e-invoice for the XRechnung/ZUGFeRD screenshot.
    val einvoice = invoices.firstOrNull {
        // If no numbered invoice has either export format, the e-invoice shot reuses the richest
        // document, so shots 2 and 3 show the same document. With no invoices at all, both are
        // null and both shots are left out.
        it.export_format == "ZUGFERD" || it.export_format == "XRECHNUNG"
    } ?: richest

    // Shots whose document is missing are left out.
    val shots = buildList {
        add("store_1_dashboard" to Route.Dashboard)
        richest?.let { add("store_2_invoice" to Route.SalesDocumentEditor(SalesDocumentType.Invoice, it.id, displayLabel = it.number)) }
        einvoice?.let { add("store_3_einvoice" to Route.SalesDocumentEditor(SalesDocumentType.Invoice, it.id, displayLabel = it.number)) }
        add("store_4_invoices" to Route.Invoices)
        add("store_5_banking" to Route.Banking())
        add("store_6_tax" to Route.Tax())
        add("store_7_analysis" to Route.Analysis)
    }

    // A missing or non-numeric rd.shots.analysisScroll gives an offset of 1250.
    val analysisScroll = System.getProperty("rd.shots.analysisScroll")?.toIntOrNull() ?: 1250

    for ((name, route) in shots) {
        // The shared root-scope navigator must point at the route before rendering, since
        // the shell reads its screen from it.
        navigator.resetTo(route)
        // Store shots are drawn at density 2 on the platform from rd.shots.platform, so at 1440 x
        // 900 each composition lays out 720 x 450 dp.
        render(outDir, name, density = 2.0f, platform = storePlatform) {
            renderStoreShotsContent(name, analysisScroll, navigator)
        }
    }
    println("Store shots written to ${outDir.absolutePath}")
}

/** Renders the whole analysis tab in one tall scene over the WIDTH-220 content area. */
private fun renderAnalysisScreenshotsFull(outDir: File, analysisVm: AnalysisViewModel, name: String, hover: Int?) {
    // Draws a single frame, with no settle frames and no sleep, unlike render. The scene is WIDTH
    // - 220 pixels wide (1220 at the default width) and 4200 pixels tall, at density 1.
    val image = renderComposeScene(
        width = WIDTH - 220,
        height = 4200,
        density = Density(1f),
        content = renderAnalysisScreenshotsFull(analysisVm, hover),
    )
    // A null PNG encode result throws a NullPointerException here, rather than the named error
    // that render raises.
    File(outDir, "$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
}

// Shell without a company set; the callback does nothing in screenshots.
@Composable
private fun renderEmptyCompanySetBody(navigator: Navigator) {
    Shell(navigator, {})
}

@Composable
private fun renderContactsEditorScreen(
    platform: RdPlatform,
    navigator: Navigator,
    sample: CustomerEditorUiState,
    koin: Koin,
) = ShellWrapper(platform, navigator) {
    renderContactsEditorBody(sample, koin, navigator)
}

@Composable
private fun renderContactsEditorBody(
    sample: CustomerEditorUiState,
    koin: Koin,
    navigator: Navigator,
) {
    val scope = koin
    // The view model from the Koin root only receives the body's actions. The body draws the
    // hand-built sample state passed in, so the picture does not depend on what the view model has
    // loaded.
    val vm = scope.get<CustomerEditorViewModel>()
    CustomerEditorBody(
        state = sample,
        viewModel = vm,
        navigator = navigator,
    )
}

@Composable
private fun renderContactsCustomersScreen(
    platform: RdPlatform,
    navigator: Navigator,
    stadtwerkeState: CustomersUiState,
    koin: Koin,
) = ShellWrapper(platform, navigator) {
    renderContactsCustomersBody(stadtwerkeState, koin, navigator)
}

@Composable
private fun renderContactsCustomersBody(
    stadtwerkeState: CustomersUiState,
    koin: Koin,
    navigator: Navigator,
) {
    val scope = koin
    // As in the editor body, the sample state is drawn and the Koin view model only receives
    // actions.
    val vm = scope.get<CustomersViewModel>()
    CustomersBody(
        state = stadtwerkeState,
        viewModel = vm,
        navigator = navigator,
    )
}

@Composable
private fun renderCatalogImportScreen(
    platform: RdPlatform,
    navigator: Navigator,
    sample: CatalogImportUiState,
    koin: Koin,
) = ShellWrapper(platform, navigator) {
    renderCatalogImportBody(sample, koin, navigator)
}

@Composable
private fun renderCatalogImportBody(
    sample: CatalogImportUiState,
    koin: Koin,
    navigator: Navigator,
) {
    val scope = koin
    val vm = scope.get<CatalogCsvImportWizardViewModel>()
    CatalogCsvImportWizardBody(
        state = sample,
        viewModel = vm,
        navigator = navigator,
    )
}

// Journal filter restricted to final bookings.
private fun finalStatusFilter(filter: JournalFilterUiState): JournalFilterUiState =
    filter.copy(status = "FINAL")

@Composable
private fun renderJournalScreen(
    platform: RdPlatform,
    navigator: Navigator,
    journalVm: JournalViewModel,
) = ShellWrapper(platform, navigator) {
    renderJournalBody(journalVm, navigator)
}

@Composable
private fun renderJournalBody(
    journalVm: JournalViewModel,
    navigator: Navigator,
) {
    // The state value is read when the body is composed, so the filter set up before render shows
    // in the journal.
    val t = journalVm.state.value
    JournalBody(
        state = t,
        viewModel = journalVm,
        navigator = navigator,
    )
}

@Composable
private fun renderBookingEditorScreen(
    platform: RdPlatform,
    navigator: Navigator,
    unbalancedVm: BookingEditorViewModel,
) = ShellWrapper(platform, navigator) {
    renderBookingEditorBody(unbalancedVm, navigator)
}

@Composable
private fun renderBookingEditorBody(
    unbalancedVm: BookingEditorViewModel,
    navigator: Navigator,
) {
    // The state read here holds the account and amount entries made before rendering.
    val ub = unbalancedVm.state.value
    BookingEditorBody(
        state = ub,
        vm = unbalancedVm,
        navigator = navigator,
    )
}

@Composable
private fun renderStornoScreen(
    platform: RdPlatform,
    navigator: Navigator,
    stornoVm: BookingEditorViewModel,
) = ShellWrapper(platform, navigator) {
    renderStornoBody(stornoVm, navigator)
}

@Composable
private fun renderStornoBody(
    stornoVm: BookingEditorViewModel,
    navigator: Navigator,
) {
    // Same body as the unbalanced draft, fed by a view model that has loaded the entry and opened
    // the reversal confirmation before rendering.
    val st = stornoVm.state.value
    BookingEditorBody(
        state = st,
        vm = stornoVm,
        navigator = navigator,
    )
}

// Private composables that place the accounting, DATEV wizard, dashboard and tax screens
// into their shells.

// ── Scene-specific shell renderers ──

@Composable
private fun AccountingShellShot(platform: RdPlatform, navigator: Navigator, accountsVm: AccountsViewModel) {
    ShellWrapper(platform, navigator) {
        // The frame fixes the Accounts tab, and AccountsBody gets the view model's current state,
        // which holds the selection made before rendering.
        AccountingFrame(tab = AccountingTab.Accounts) {
            AccountsBody(
                state = accountsVm.state.value,
                viewModel = accountsVm,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun DatevWizardShotOne(platform: RdPlatform, navigator: Navigator, datevVm: DatevExportViewModel) {
    WizardChromeWrapper(platform) {
        DatevOverShell(navigator, datevVm)
    }
}

@Composable
private fun DatevWizardShotTwo(platform: RdPlatform, navigator: Navigator, datevVm: DatevExportViewModel) {
    WizardChromeWrapper(platform) {
        DatevOverShell(navigator, datevVm)
    }
}

@Composable
private fun DatevWizardShotThree(platform: RdPlatform, navigator: Navigator, datevVm: DatevExportViewModel) {
    WizardChromeWrapper(platform) {
        DatevOverShell(navigator, datevVm)
    }
}

@Composable
private fun DashboardShellShot(platform: RdPlatform, navigator: Navigator, dashboardState: DashboardUiState, dashboardVm: DashboardViewModel) {
    ShellWrapper(platform, navigator) {
        // The state passed in is the seed copy with a hover index, not the view model's own state.
        DashboardBody(
            state = dashboardState,
            viewModel = dashboardVm,
            navigator = navigator,
        )
    }
}

@Composable
private fun DashboardMacShot(dashboardVm: DashboardViewModel, navigator: Navigator) {
    ShellWrapper(RdPlatform.Mac, navigator) {
        // Reads the view model's current state.
        DashboardBody(
            state = dashboardVm.state.value,
            viewModel = dashboardVm,
            navigator = navigator,
        )
    }
}

@Composable
private fun TaxShellShot(platform: RdPlatform, navigator: Navigator, taxVm: TaxViewModel) {
    ShellWrapper(platform, navigator) {
        // The tab is fixed to Ustva, so this shot shows no other tax tab. The screen's own view
        // model (same store) takes the period and open row set on taxVm.
        val screenVm = koinViewModel<TaxViewModel>()
        // remember keyed on screenVm runs the copy once per view-model instance, which is once per
        // image since each image gets a fresh store. Only a non-null period and a non-null
        // expanded row are copied, and the row gets the same single toggle that taxVm received.
        remember(screenVm) {
            taxVm.state.value.period?.let { screenVm.selectPeriod(it) }
            taxVm.state.value.expandedKey?.let { screenVm.toggleRow(it) }
        }
        TaxScreen(Route.Tax(TaxTab.Ustva))
    }
}

@Composable
private fun analysisScreenshotContent(analysisVm: AnalysisViewModel) {
    // The third argument is the hover index, the same parameter renderAnalysisScreenshotsFull
    // fills with its hover value.
    de.jalletix.app.screens.analysis.AnalysisBody(analysisVm.state.value, analysisVm, 8)
}

@Composable
private fun analysisScreenshotPage(platform: RdPlatform, navigator: Navigator, analysisVm: AnalysisViewModel) {
    ShellWrapper(platform, navigator) {
        analysisScreenshotContent(analysisVm)
    }
}

@Composable
private fun routeBothPlatformsFirst(navigator: Navigator, platform: RdPlatform) { RoutePreview(navigator, platform) }
@Composable
private fun routeBothPlatformsSecond(navigator: Navigator, platform: RdPlatform) { RoutePreview(navigator, platform) }

// Chromeless routes are drawn bare; all others inside the shell.
@Composable
private fun routePreviewContent(navigator: Navigator) {
    // Chromeless routes go straight to Screens without the shell. All other routes get the full
    // Shell, which reads the route from the navigator.
    if (navigator.current.isChromeless()) {
        de.jalletix.app.navigation.Screens(navigator.current)
    } else {
        de.jalletix.app.shell.Shell(navigator, onOpenPalette = {})
    }
}

@Composable
private fun shellWrapperContent(navigator: Navigator, content: @Composable () -> Unit) {
    // The body is passed as Shell's content argument, with a no-op palette callback.
    de.jalletix.app.shell.Shell(navigator, onOpenPalette = {}, content = content)
}

@Composable
private fun WinChromePreviewContent() {
    // Body region of the Windows desktop chrome: sidebar, toolbar and a filled
    // content area on the canvas colour.
    val nav = previewNavigator()
    // Same layout as MacChromePreview, written with named arguments, with unread notifications
    // flagged on the toolbar.
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        Sidebar(state = ShellUiState(), navigator = nav, onCompanySwitcherClick = {}, onSettingsClick = {})
        Column(modifier = Modifier.weight(1f)) {
            Toolbar(navigator = nav, hasUnreadNotifications = true, onToggleSidebar = {}, onSearchClick = {}, onNotificationsClick = {})
            Box(modifier = Modifier.weight(1f).background(RdTheme.colors.canvas))
        }
    }
}

/** A navigator of its own, so the chrome preview does not move the shots' navigation. */
private fun previewNavigator(): de.jalletix.app.navigation.Navigator =
    de.jalletix.app.navigation.Navigator()

/** The full app [Shell] with a no-op callback, as shown in each store screenshot. */
@Composable
private fun renderStoreShotsShell(
    nav: de.jalletix.app.navigation.Navigator,
) {
    Shell(nav, {})
}

/**
 * Store screenshot content for [name]; only the analysis shot starts
 * scrolled to [scroll], every other shot starts at the top.
 */
@Composable
private fun renderStoreShotsContent(
    name: String,
    scroll: Int,
    nav: de.jalletix.app.navigation.Navigator,
) {
    // The value is provided around the whole shell, so any analysis screen inside it reads its
    // initial scroll from LocalAnalysisInitialScroll.
    androidx.compose.runtime.CompositionLocalProvider(
        de.jalletix.app.screens.analysis.LocalAnalysisInitialScroll provides
            (if (name == "store_7_analysis") scroll else 0),
    ) {
        renderStoreShotsShell(nav = nav)
    }
}

/** Content for the full analysis screenshot: the analysis body on the theme's
 *  canvas colour, inside the Mac-flavoured application theme. */
private fun renderAnalysisScreenshotsFull(analysisVm: AnalysisViewModel, hover: Int?): @Composable () -> Unit = {
    RdTheme(RdPlatform.Mac) {
        // fillMaxSize fills the 4200-pixel-tall scene, so the canvas colour covers the whole
        // capture, including the area below the content.
        Box(Modifier.fillMaxSize().background(RdTheme.colors.canvas)) {
            AnalysisBody(analysisVm.state.value, analysisVm, hover)
        }
    }
}
