/*
 * Renders the app's Compose screens off-screen into image files. The chrome preview builds the
 * desktop window scaffold with sidebar, an offline bar and MainContent at WIDTH by HEIGHT. The
 * store routine takes the navigator and company session from Koin's root scope, picks invoices
 * from the database, then for each named route resets that navigator before rendering MainContent,
 * so the order of resetTo and render decides what each file shows. The analysis routine renders
 * one tall scene and writes its PNG bytes directly.
 */
package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.app.window.WinChromeScaffold
import de.jalletix.domain.session.CompanySession
import org.jetbrains.skia.EncodedImageFormat
import org.koin.core.Koin
import java.io.File

/** Preview of the desktop window chrome around the main content. */
@Composable
private fun WinChromePreviewContent() {
    // A single Navigator is passed to both the sidebar and MainContent, so both read and change
    // the same route state.
    val navigator = Navigator()
    WinChromeScaffold(
        title = "JalleTix — Beispiel Haustechnik GmbH",
        windowState = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
        onMinimize = {}, onMaximizeToggle = {}, onClose = {},
        { _, _ -> },
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            JalleTixSidebar(
                currentRoute = Route.Dashboard,
                navigate = navigator::resetTo,
                canGoBack = false,
                onBack = {},
                onGoToTrialStatus = {},
            )
            Column(Modifier.fillMaxSize().background(RdTheme.colors.background)) {
                RdOfflineModeBar(true, onOpenDiagnostics = {})
                // weight(1f) gives the content box the height left over after the offline bar.
                Box(Modifier.fillMaxSize().weight(1f)) {
                    MainContent(navigator = navigator, redirectKey = 0)
                }
            }
        }
    }
}

/**
 * Renders the app-store screenshot set: dashboard, invoice editor, e-invoice editor
 * (XRechnung/ZUGFeRD), invoice list, banking, tax and analysis.
 */
private fun renderStoreShots(outDir: File, koin: Koin) {
    // MainContent gets this navigator explicitly, so resetTo on it below sets the route each
    // render shows.
    val navigator: Navigator = koin.scopeRegistry.rootScope.get()
    val session: CompanySession = koin.scopeRegistry.rootScope.get()
    val db = session.requireDb()
    val all = db.salesQueries.selectSalesDocumentsByCompanyAndType(
        session.requireCompanyId(), "RECHNUNG",
    ).executeAsList()
    // Unnumbered documents are dropped here, but richest below still looks at all invoices,
    // numbered or not.
    val invoices = all.filter { it.number != null }

    // Document with the most lines for the classic invoice screenshot.
    val richest = all.maxByOrNull { db.salesQueries.selectLinesByDocument(it.id).executeAsList().size }
    // An e-invoice for the XRechnung/ZUGFeRD screenshot.
    val einvoice = invoices.firstOrNull {
        // If no numbered invoice has either export format, this falls back to richest, so store_2
        // and store_3 then show the same document.
        it.export_format == "ZUGFERD" || it.export_format == "XRECHNUNG"
    } ?: richest

    // Shots whose document is missing are left out.
    val shots = buildList {
        add("store_1_dashboard" to Route.Dashboard)
        // The number passed may be null, because richest comes from the unfiltered list.
        richest?.let { add("store_2_invoice" to Route.SalesDocumentEditor(SalesDocumentType.Invoice, it.id, number = it.number)) }
        einvoice?.let { add("store_3_einvoice" to Route.SalesDocumentEditor(SalesDocumentType.Invoice, it.id, number = it.number)) }
        add("store_4_invoices" to Route.Invoices)
        add("store_5_banking" to Route.Banking())
        add("store_6_tax" to Route.Tax())
        add("store_7_analysis" to Route.Analysis)
    }

    // A missing or non-numeric property falls back to 1250; for example, a value of "abc" gives
    // 1250.
    val analysisScroll = System.getProperty("rd.shots.analysisScroll")?.toIntOrNull() ?: 1250

    for ((name, route) in shots) {
        // This must run before render, or the scene would show the previous route.
        navigator.resetTo(route)
        render(outDir, name, density = 2.0f, platform = storePlatform) {
            // Only store_7_analysis gets the scroll offset; every other route renders with 0.
            MainContent(
                navigator = navigator,
                redirectKey = 0,
                analysisScroll = if (name == "store_7_analysis") analysisScroll else 0,
            )
        }
    }
    println("Store shots written to ${outDir.absolutePath}")
}

/** Renders the whole analysis tab in one tall scene over the WIDTH-220 content area. */
private fun renderAnalysisScreenshotsFull(outDir: File, analysisVm: AnalysisViewModel, name: String, hover: Int?) {
    // With density 1 one dp is one pixel, and anything below 4200 px is cut off.
    val image = renderComposeScene(
        width = WIDTH - 220,
        height = 4200,
        density = Density(1f),
    ) {
        RdWorkspace(currentRoute = Route.Analysis, navigate = {}) {
            // With hover 3 the chart gets the tag "rd:hoverlock=3"; with null its modifier is left
            // unchanged.
            AnalysisScreenContent(
                viewModel = analysisVm,
                modifier = Modifier.fillMaxSize(),
                chartModifier = { chartModifier ->
                    if (hover != null) chartModifier.testTag("rd:hoverlock=$hover") else chartModifier
                },
            )
        }
    }
    // An existing file of the same name is overwritten, and a null result from encodeToData throws
    // here.
    File(outDir, "$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
}
