/*
 * Builds screenshot pages by wrapping a screen body in chrome: ShellWrapper (platform and
 * navigator) for the analysis screen, WizardChromeWrapper (platform only) for the onboarding
 * wizard. Each content function renders a body with fixed inputs. Shell is always given an empty
 * onAction, so actions from its chrome do nothing.
 */
package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import de.jalletix.app.isChromeless
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.ui.theme.RdPlatform

@Composable
private fun analysisScreenshotContent(analysisVm: AnalysisViewModel) {
    // Renders the view model's current state.value together with the view model itself; the
    // literal 8 is passed through unchanged.
    de.jalletix.app.screens.analysis.AnalysisBody(analysisVm.state.value, analysisVm, 8)
}

@Composable
private fun analysisScreenshotPage(platform: RdPlatform, navigator: Navigator, analysisVm: AnalysisViewModel) {
    ShellWrapper(platform, navigator) {
        analysisScreenshotContent(analysisVm)
    }
}

/**
 * Identical to routeBothPlatformsSecond: both only forward to RoutePreview with the same
 * arguments.
 */
@Composable
private fun routeBothPlatformsFirst(navigator: Navigator, platform: RdPlatform) { RoutePreview(navigator, platform) }
@Composable
private fun routeBothPlatformsSecond(navigator: Navigator, platform: RdPlatform) { RoutePreview(navigator, platform) }

// Chromeless routes are drawn bare; all others inside the shell.
@Composable
private fun routePreviewContent(navigator: Navigator) {
    if (isChromeless(navigator.current)) {
        de.jalletix.app.navigation.Screens(navigator.current)
    } else {
        // The shell resolves the screen itself from the navigator, so no content lambda is passed
        // here, unlike shellWrapperContent.
        de.jalletix.app.shell.Shell(navigator, onAction = {})
    }
}

@Composable
private fun companyWizardStepContent(state: de.jalletix.app.screens.onboarding.OnboardingState, vm: de.jalletix.app.screens.onboarding.OnboardingViewModel, navigator: Navigator) {
    de.jalletix.app.screens.onboarding.OnboardingBody(state, vm, navigator)
}

@Composable
private fun companyWizardStepPage(platform: RdPlatform, state: de.jalletix.app.screens.onboarding.OnboardingState, vm: de.jalletix.app.screens.onboarding.OnboardingViewModel, navigator: Navigator) {
    WizardChromeWrapper(platform) {
        companyWizardStepContent(state, vm, navigator)
    }
}

@Composable
private fun companyWizardSampleContent(sample: de.jalletix.app.screens.onboarding.OnboardingState, vm: de.jalletix.app.screens.onboarding.OnboardingViewModel, navigator: Navigator) {
    de.jalletix.app.screens.onboarding.OnboardingBody(
        sample.copy(stepIndex = 5, resultContinuedAnyway = true, errorMessage = "", infoMessage = ""),
        vm,
        navigator,
    )
}

/** Composes the wizard at step index 5 from the given sample state. */
@Composable
private fun companyWizardSamplePage(
    koin: org.koin.core.Koin,
    platform: RdPlatform,
    sample: de.jalletix.app.screens.onboarding.OnboardingState,
    navigator: Navigator,
) {
    // Resolved from the given Koin container, whereas companyWizardStepPage takes its view model
    // from the caller.
    val vm = koin.get<de.jalletix.app.screens.onboarding.OnboardingViewModel>()
    WizardChromeWrapper(platform) {
        companyWizardSampleContent(sample, vm, navigator)
    }
}

@Composable
private fun shellWrapperContent(navigator: Navigator, content: @Composable () -> Unit) {
    de.jalletix.app.shell.Shell(navigator, onAction = {}, content = content)
}
