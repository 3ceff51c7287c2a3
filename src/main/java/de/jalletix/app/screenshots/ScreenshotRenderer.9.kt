package de.jalletix.app.screenshots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.app.navigation.AccountingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.TaxTab
import de.jalletix.app.screens.accounting.AccountingFrame
import de.jalletix.app.screens.accounting.AccountsBody
import de.jalletix.app.screens.accounting.AccountsViewModel
import de.jalletix.app.screens.dashboard.DashboardBody
import de.jalletix.app.screens.dashboard.DashboardUiState
import de.jalletix.app.screens.dashboard.DashboardViewModel
import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.app.screens.tax.TaxBody
import de.jalletix.app.screens.tax.TaxViewModel
import de.jalletix.ui.theme.RdPlatform

// Private composables that place the accounting, DATEV wizard, dashboard and tax screens
// into their shells.

// ── Scene-specific shell renderers ──

@Composable
private fun AccountingShellShot(platform: RdPlatform, navigator: Navigator, accountsVm: AccountsViewModel) {
    ShellWrapper(platform, navigator) {
        AccountingFrame(selected = AccountingTab.Accounts) {
            AccountsBody(
                state = accountsVm.state.value,
                vm = accountsVm,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The three wizard shots have identical bodies, so any difference between their images comes only
 * from the state held by datevVm when each one is composed.
 */
@Composable
private fun DatevWizardShotOne(platform: RdPlatform, navigator: Navigator, datevVm: DatevExportViewModel) {
    // Uses the wizard chrome instead of ShellWrapper, so the navigator reaches only
    // DatevOverShell.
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
        // The copy fixes the item count at 8 for this shot and leaves the caller's dashboardState
        // unchanged.
        DashboardBody(
            state = dashboardState.copy(
                visibleItemCount = 8,
            ),
            vm = dashboardVm,
            navigator = navigator,
        )
    }
}

@Composable
private fun DashboardMacShot(dashboardVm: DashboardViewModel, navigator: Navigator) {
    // The platform is always Mac here, whatever the other shots use.
    ShellWrapper(RdPlatform.Mac, navigator) {
        // Reads the view model's current state and caps it at 2 visible items.
        DashboardBody(
            state = dashboardVm.state.value.copy(
                visibleItemCount = 2,
            ),
            vm = dashboardVm,
            navigator = navigator,
        )
    }
}

@Composable
private fun TaxShellShot(platform: RdPlatform, navigator: Navigator, taxVm: TaxViewModel) {
    ShellWrapper(platform, navigator) {
        // The tab is fixed to Ustva, so this shot shows no other tax tab.
        TaxBody(selected = TaxTab.Ustva, state = taxVm.state.value, vm = taxVm, navigator = navigator)
    }
}
