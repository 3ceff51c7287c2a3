/*
 * Declares a fixed 1280×800 size, a Koin module that wires the licensing singletons, and three
 * screen variants, each built on Shell with a navigator and a no-op company-creation callback. One
 * variant wraps Shell in WinChromeScaffold with every window action as a no-op. Another emits
 * CompanySwitcherPopover after Shell.
 */
package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.overlays.CompanySwitcherPopover
import de.jalletix.app.shell.Shell
import de.jalletix.app.window.WinChromeScaffold
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.domain.licensing.DeviceIdentity
import de.jalletix.domain.licensing.LicenseClient
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.TrialStore
import org.koin.core.module.Module
import org.koin.dsl.module
import java.io.File

/**
 * Plain Ints in dp units, converted with .dp only where a WindowState size is built.
 */
private val WIDTH = 1280
private val HEIGHT = 800

// Licensing singletons for the renderer; the license service runs on the fixed clock.
private fun sharedModule(dataRoot: File, fixedClock: FixedAppClock): Module = module {
    single<DeviceIdentity> { DeviceId() }
    // Trial data lives in a "license" directory under dataRoot.
    single<TrialStore> { FileTrialStore(File(dataRoot, "license")) }
    single<LicenseClient> { JalletixLicenseHttpClient(BuildConfig.LICENSE_API_BASE_URL, BuildConfig.LICENSE_API_KEY) }
    // Koin resolves each get() by the constructor parameter it fills, from the singletons declared
    // above.
    single<LicenseService> { DesktopLicenseService(get(), get(), get(), fixedClock, SzPlans.MatchResult::match) }
}

@Composable
private fun MainGebMock(navigator: Navigator) = Shell(navigator = navigator, onCreateCompany = {})

@Composable
private fun MainGebWinches(navigator: Navigator) {
    WinChromeScaffold(
        title = "JalleTix",
        windowState = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
        onClose = {},
        onMinimize = {},
        onToggleMaximize = {},
        onStartDrag = { _, _ -> },
    ) {
        Shell(navigator = navigator, onCreateCompany = {})
    }
}

@Composable
private fun MainGebSwitcher(navigator: Navigator) {
    Shell(navigator = navigator, onCreateCompany = {})
    // Emitted after Shell in the same composable, so it comes after the shell's content.
    CompanySwitcherPopover(onDismiss = {})
}
