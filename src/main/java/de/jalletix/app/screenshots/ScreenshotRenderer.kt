package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.materialkolor.rememberDynamicMaterialThemeState

import de.jalletix.app.i18n.EnDictionary
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.contacts.CustomerEditorUiState
import de.jalletix.app.screens.contacts.CustomersUiState
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDuplicateDetector
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.CustomerTimelineQuery
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.i18n.I18n
import de.jalletix.ui.i18n.Language
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdSeedColor
import de.jalletix.ui.theme.RdTheme

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.dsl.module

// Shot size from `rd.shots.size` as `<width>x<height>`, falling back to 1440x900.
private val shotSize: Pair<Int, Int> = System.getProperty("rd.shots.size")
    ?.split('x')
    ?.takeIf { it.size == 2 }
    ?.let { (w, h) -> (w.toIntOrNull() ?: 1440) to (h.toIntOrNull() ?: 900) }
    ?: (1440 to 900)
private val WIDTH = shotSize.first
private val HEIGHT = shotSize.second
private val EMPTY_COMPANY = System.getProperty("rd.shots.empty") == "true"
private val storePlatform = if (System.getProperty("rd.shots.platform") == "win") RdPlatform.Windows else RdPlatform.Mac

/**
 * Renders the product screenshots.
 *
 * Output directory: `-Drd.shots.out=…` (default `build/screenshots`).
 */
fun main() {
    // The property is set before startKoin so that anything reading rd.dataRoot while the modules
    // start up already sees the throwaway directory.
    val dataRoot = Files.createTempDirectory("jalletix-screenshots").toFile()
    System.setProperty("rd.dataRoot", dataRoot.absolutePath)
    // Run coroutines inline so no worker threads outlive the render.
    AppDispatchers.io = Dispatchers.Unconfined

    val app = startKoin { allModules(RdPlatform.Mac) }
    val koin = app.koin
    if (EMPTY_COMPANY) runBlocking { koin.get<CompanySession>().setUpCompany(CompanySeed(name = "Zimmerei Holzwurm")) }
    else runBlocking { koin.get<DemoSeeder>().resetAll() }
    // The clock is taken from the seeder's fixed instant so dates in the shots do not depend on
    // the day of the run. The override only affects lookups made after this point.
    val fixedClock = FixedAppClock(koin.get<DemoSeeder>().fixedNow)
    koin.loadModules(listOf(module { single<AppClock> { fixedClock } }), allowOverride = true)
    // Bound the Operations centre viewpoint so the seeded history is visible.
    koin.loadModules(listOf(module {
        // The horizon runs from 2022-01-01 through one year after the fixed today. For example, a
        // fixed today of 2025-03-10 gives 2026-03-10 as the end.
        single<de.jalletix.domain.operations.OperationsViewpointStore> {
            de.jalletix.domain.operations.FileOperationsViewpointStore(
                dataRoot,
                de.jalletix.domain.operations.OperationsHorizonRange(
                    from = java.time.LocalDate.of(2022, 1, 1),
                    through = fixedClock.today().plusYears(1)))
        }
    }), allowOverride = true)

    // The English dictionary is always loaded. The UI only switches to it when rd.shots.lang is
    // "en".
    I18n.load(EnDictionary.load())
    if (System.getProperty("rd.shots.lang") == "en") {
        I18n.language = Language.EN
        // Missing keys are collected into a sorted set only in English mode. When misses stays
        // null, no i18n_misses.txt is written.
        I18n.misses = sortedSetOf()
        koin.get<AppPreferences>().language = "en"
    }
    val outDir = File(System.getProperty("rd.shots.out") ?: "build/screenshots").apply { mkdirs() }

    // Empty-company mode renders only its own set and returns before the demo-based sets.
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
    // Analysis-only mode also writes the missing-key list, since it returns before the final
    // write.
    if (System.getProperty("rd.shots.only") == "analysis") {
        renderAnalysisScreenshots(outDir, koin)
        I18n.misses?.let { misses -> File(outDir, "i18n_misses.txt").writeText(misses.joinToString("\n")) }
        return
    }

    // Feature gallery — render at 1x and 2x.
    val gallery = listOf<Pair<String, @Composable () -> Unit>>(
        "gallery" to { FeatureGalleryShot() },
        "dashboard" to { RdTheme(RdPlatform.Mac) { DashboardShot() } },
        "invoices" to { RdTheme(RdPlatform.Mac) { InvoiceWorkflowShot() } },
        "settings" to { RdTheme(RdPlatform.Mac) { SettingsPrivacyShot() } },
        "command_palette" to { RdTheme(RdPlatform.Mac) { CommandPaletteShot() } },
    )
    // Each gallery entry is written twice, for example "dashboard" at scale 1 and "dashboard@2x"
    // at scale 2.
    gallery.forEach { (name, content) ->
        render(outDir, name, 1f, content = content)
        render(outDir, "$name@2x", 2f, content = content)
    }
    render(outDir, "mac_chrome", 1f, RdPlatform.Mac) { MacChromeShot() }
    render(outDir, "win_chrome", 1f, RdPlatform.Windows) { WindowsChromeShot() }

    // Full app shells.
    val navigator = koin.get<Navigator>()
    // The shells are rendered from a known route so both platforms show the same dashboard.
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_shell_dashboard", 1f, RdPlatform.Mac) { DesktopAppShell(navigator) }
    render(outDir, "win_shell_dashboard", 1f, RdPlatform.Windows) { DesktopAppShell(navigator) }

    // Every screen, in both platforms — driven by the screen registry, so adding a screen adds it.
    allFeatureScreenshots.forEach { spec -> renderRouteBothPlatforms(outDir, spec, navigator) }

    // The registry loop leaves the navigator on whichever route was rendered last, so it is reset
    // before the switcher shot.
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_company_switcher", 1f, RdPlatform.Mac) {
        RdTheme(RdPlatform.Mac) {
            // This box uses a fixed 1180x760 size rather than the configured shot size.
            Box(modifier = Modifier.size(1180.dp, 760.dp).background(color = com.materialkolor.rememberDynamicMaterialThemeState(de.jalletix.ui.theme.RdSeedColor, isDark = false).colorScheme.background)) {
                val logic = remember(navigator) {
                    CompanySwitcherLogic(navigator, ScreenshotCompanySwitcherController, io.github.takahirom.rin.FocusStack(listOf(1)))
                }
                CompanySwitcherFlyout(logic)
            }
        }
    }
    renderCompanyWizardSteps(outDir, koin)
    renderContactsSpecialScreenshots(outDir, koin)
    renderCatalogSpecialScreenshots(outDir, koin)
    renderAccountingSpecialScreenshots(outDir, koin)
    renderV6SpecialScreenshots(outDir, koin)
    renderV7SpecialScreenshots(outDir, koin)
    renderAnalysisScreenshots(outDir, koin)
    I18n.misses?.let { misses -> File(outDir, "i18n_misses.txt").writeText(misses.joinToString("\n")) }
    println("Screenshots written to ${outDir.absolutePath}")
}

// ── Screenshot sets ──────────────────────────────────────────────────────────────────────────

private fun renderEmptyCompanySet(outDir: File, koin: org.koin.core.Koin) {
    val navigator = koin.get<Navigator>()
    navigator.resetTo(Route.Dashboard)
    render(outDir, "mac_shell_dashboard", 1f, RdPlatform.Mac) { DesktopAppShell(navigator) }
    // Matching is by substring, so any spec name containing one of these words is skipped, for
    // example "company_wizard_step1".
    val chromeless = setOf("welcome", "onboarding", "restore", "wizard")
    allFeatureScreenshots.forEach { spec ->
        // Only the main content: skip specs that need a setup (dialogs, sheets) and the first-run screens.
        if (spec.setup != null) return@forEach
        if (chromeless.any { spec.name.contains(it) }) return@forEach
        // Some screens may not be reachable without data; log them and go on with the rest.
        runCatching { renderRouteBothPlatforms(outDir, spec, navigator) }
            .onFailure { println("SKIPPED ${spec.name}: ${it::class.simpleName}: ${it.message}") }
    }
}

private fun renderContactsSpecialScreenshots(outDir: File, koin: org.koin.core.Koin) {
    val session = koin.get<CompanySession>()
    val db = session.requireDb()
    val cid = session.requireCompanyId()
    // Only the name is given, so the editor shows whatever seeded customers match that name.
    val dupes = CustomerDuplicateDetector
        .findDuplicates(db, cid, name = "Hofmann Bau GmbH", postalCode = null, vatId = null, city = null)
    val sample = CustomerEditorUiState(
        loading = false, type = ContactType.COMPANY,
        name = "Hofmann Bau GmbH", street = "Gohliser Str. 12", postalCode = "04105", city = "Leipzig",
        email = "info@hofmann-bau.de", duplicates = dupes,
    )
    val navigator = koin.get<Navigator>()
    // The editor route is set so the shell's navigation state matches the overlay shown.
    navigator.resetTo(Route.CustomerEditor())
    // Full app shell (sidebar + content) with the editor shown as overlay.
    listOf(RdPlatform.Mac, RdPlatform.Windows).forEach { platform ->
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_customer_editor_new_duplicate", 1f, platform) {
            RdTheme(platform) {
                Box(
                    modifier = Modifier.size(WIDTH.dp, HEIGHT.dp)
                        .background(rememberDynamicMaterialThemeState(seedColor = RdSeedColor, isDark = false).colorScheme.background),
                ) {
                    // Match the platform's editor presentation (Mac: full-page view; Windows: side card).
                    val shotSettings = remember(platform) {
                        // Keyed on platform so each platform's settings object is built once per
                        // composition.
                        de.jalletix.domain.settings.AppPreferences.Settings(editorBehavior = if (platform == RdPlatform.Mac) "page" else "side_card")
                    }
                    CapturedState({ koin.get<de.jalletix.domain.settings.AppPreferences>().getSettings() }, shotSettings) {
                        DesktopAppShell(
                            navigator = navigator,
                            overlayOverride = {
                                de.jalletix.app.screens.contacts.CustomerEditorView(navigator, sample,
                                    de.jalletix.app.screens.contacts.CustomerEditorLogic.rememberController(navigator), null)
                                 },
                        )
                    }
                }
            }
        }
    }
    // The list shows at most the first 500 customers, starting at offset 0.
    val page = CustomerRepository.page(db, cid, false, null, 500, 0)
    // Without customer "K-10031" the selected-customer shots are silently skipped.
    val target = CustomerRepository.getByNumber(db, cid, "K-10031") ?: return
    // Rows with no customer id or with a non-positive open amount are dropped. Cents become Money
    // at scale 2, for example 123450 becomes 1234.50.
    val openByCustomer = db.contactsQueries.selectCustomerOpenAmounts(cid).executeAsList()
        .mapNotNull { r -> val cust = r.customer_id ?: return@mapNotNull null; if ((r.open_cents) > 0L) cust to Money.of(Decimal.ofUnscaled(r.open_cents, 2)) else null }
        .toMap()
    val state = CustomersUiState(
        loading = false,
        rows = page,
        openByCustomer = openByCustomer,
        selectedId = target.id,
        selectedCustomer = target,
        contactPersons = CustomerRepository.contactPersons(db, ContactKind.CUSTOMER, target.id),
        tags = CustomerRepository.tagsFor(db, ContactKind.CUSTOMER, target.id),
        timeline = CustomerTimelineQuery.forCustomer(db, cid, target.id),
        notes = CustomerRepository.notes(db, target.id),
    )
    // The list route is set so the sidebar highlights customers while the view is drawn as an
    // overlay.
    navigator.resetTo(Route.Customers)
    listOf(RdPlatform.Mac, RdPlatform.Windows).forEach { platform ->
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_customers_stadtwerke_selected", 1f, platform) {
            RdTheme(platform) {
                Box(
                    modifier = Modifier.size(WIDTH.dp, HEIGHT.dp)
                        .background(rememberDynamicMaterialThemeState(seedColor = RdSeedColor, isDark = false).colorScheme.background),
                ) {
                    CapturedState({ koin.get<de.jalletix.domain.settings.AppPreferences>().getSettings() }, AppPreferences.Settings(editorBehavior = if (platform == RdPlatform.Mac) "page" else "side_card")) {
                        DesktopAppShell(navigator, overlayOverride = {
                            // Render the customers list with the target row pre-selected.
                            de.jalletix.app.screens.contacts.CustomersView(
                                navigator, state, de.jalletix.app.screens.contacts.CustomersLogic.rememberController(navigator), null,
                            )
                        })
                    }
                }
            }
        }
    }
}
