package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.app.screens.datevexport.DatevExportDialog
import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingState
import de.jalletix.app.screens.onboarding.OnboardingViewModel
import de.jalletix.app.shell.Shell
import de.jalletix.app.window.WinChromeScaffold
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.ui.theme.RdPlatform
import org.koin.core.Koin
import java.io.File

// ── Analysis dashboard ───────────────────────────────────────────────────────

private fun renderAnalysisScreenshots(outDir: File, koin: Koin) {
    val navigator = koin.get<Navigator>()
    val analysisVm = koin.get<AnalysisViewModel>()
    // The navigator is shared, so it is set to Analysis before both platform renders. Every
    // capture then shows the same route.
    navigator.resetTo(Route.Analysis)
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        render(outDir, "${prefix}_analysis", density = 1f, platform = platform) {
            Shell(navigator) { AnalysisScreen() }
        }
    }
    // Full-page captures
    renderAnalysisScreenshotsFull(outDir, analysisVm, "mac_analysis_full", 8)
    // The 12-month capture also turns comparison off.
    analysisVm.period = AnalysisPeriod.LAST_12_MONTHS
    analysisVm.compare = false
    renderAnalysisScreenshotsFull(outDir, analysisVm, "mac_analysis_12m_full", null)
    // This puts period and compare back to THIS_YEAR with comparison on, so renders after this one
    // do not inherit the 12-month view.
    analysisVm.period = AnalysisPeriod.THIS_YEAR
    analysisVm.compare = true
}

@Composable
private fun DatevOverShell(navigator: Navigator, vm: DatevExportViewModel) {
    // The shell gets empty content, and the dialog is emitted after it so it appears over the
    // shell.
    Shell(navigator, {})
    DatevExportDialog(vm, onClose = {}, onExport = {})
}

// ── Route × platform matrix ──────────────────────────────────────────────────

private fun renderRouteBothPlatforms(outDir: File, spec: ScreenshotSpec, navigator: Navigator) {
    // The route is reset before setup runs. Setup and teardown run once per spec, around all
    // platform and density renders.
    navigator.resetTo(spec.route)
    spec.setup?.invoke()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        val name = "${prefix}_${spec.name}"
        render(outDir, name, density = 1f, platform = platform) { RoutePreview(navigator, platform) }
        if (spec.at2x) {
            // The @2x variant is the same preview at density 2, saved under the name with "@2x"
            // appended.
            render(outDir, "${name}@2x", density = 2f, platform = platform) { RoutePreview(navigator, platform) }
        }
    }
    spec.teardown?.invoke()
}

@Composable
private fun RoutePreview(navigator: Navigator, platform: RdPlatform) {
    val body: @Composable () -> Unit = { Shell(navigator) }
    // Only Windows gets the custom window chrome, sized to WIDTH × HEIGHT. Mac renders the shell
    // bare.
    if (platform == RdPlatform.Windows) {
        WinChromeScaffold(
            title = "JalleTix",
            state = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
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
    // The zero-byte CSV lets the import step show an attached file without real contents.
    val sample = OnboardingState(
        maxStepReached = 5,
        companyName = "Beispiel Handwerk GmbH",
        ownerName = "Erika Mustermann",
        street = "Musterweg 1",
        zip = "04105",
        city = "Leipzig",
        email = "info@beispiel-handwerk.example",
        phone = "+49 000 0000000",
        taxNumber = "000/000/00000",
        vatId = "DE000000000",
        taxAdvisor = "Kanzlei Beispiel",
        iban = "DE00 0000 0000 0000 0000 00",
        bic = "WELADE8LXXX",
        bankName = "Sparkasse Leipzig",
        fileAttachments = mapOf(
            OnboardingImport.Customers to
                PickedFile("kunden_export.csv", ByteArray(0), "text/csv"),
        ),
        password = "Beispiel-Passwort1!",
        passwordRepeat = "Beispiel-Passwort1!",
    )
    val navigator = koin.get<Navigator>()
    for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
        val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
        for ((step, name) in listOf(
            "welcome",
            "onboarding_step2_firma",
            "onboarding_step3_steuer",
            "onboarding_step4_bank",
            "onboarding_step5_import",
            "onboarding_step6_sicherheit",
        ).withIndex()) {
            // A fresh view model is fetched for each step.
            val vm = koin.get<OnboardingViewModel>()
            // The list index is the step number, so list order must match the wizard order. Step 0
            // (welcome) uses an empty state.
            val state = if (step == 0) OnboardingState() else sample.copy(step = step)
            render(outDir, "${prefix}_$name", density = 1f, platform = platform) {
                OnboardingWizard(
                    controller = PreviewProfileController(state, vm),
                    onFinished = { navigator.resetTo(Route.Dashboard) },
                )
            }
        }
        // The last step is rendered separately with completed = true at ONBOARDING_STEPS - 1.
        render(outDir, "${prefix}_onboarding_step7_fertig", density = 1f, platform = platform) {
            OnboardingWizard(
                controller = PreviewProfileController(
                    sample.copy(step = ONBOARDING_STEPS - 1, completed = true),
                    koin.get<OnboardingViewModel>(),
                ),
                onFinished = { navigator.resetTo(Route.Dashboard) },
            )
        }
    }
}
