package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.accounting.BookingEditorBody
import de.jalletix.app.screens.accounting.BookingEditorViewModel
import de.jalletix.app.screens.accounting.JournalBody
import de.jalletix.app.screens.accounting.JournalFilterUiState
import de.jalletix.app.screens.accounting.JournalViewModel
import de.jalletix.app.screens.catalog.CatalogCsvImportWizardBody
import de.jalletix.app.screens.catalog.CatalogCsvImportWizardViewModel
import de.jalletix.app.screens.catalog.CatalogImportUiState
import de.jalletix.app.screens.contacts.CustomerEditorBody
import de.jalletix.app.screens.contacts.CustomerEditorUiState
import de.jalletix.app.screens.contacts.CustomerEditorViewModel
import de.jalletix.app.screens.contacts.CustomersBody
import de.jalletix.app.screens.contacts.CustomersUiState
import de.jalletix.app.screens.contacts.CustomersViewModel
import de.jalletix.app.shell.Shell
import de.jalletix.ui.theme.RdPlatform
import org.koin.core.Koin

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
    // The body is drawn inside ShellWrapper, so the screenshot includes the shell around the
    // editor.
    renderContactsEditorBody(sample, koin, navigator)
}

@Composable
private fun renderContactsEditorBody(
    sample: CustomerEditorUiState,
    koin: Koin,
    navigator: Navigator,
) {
    val scope = koin.scopeRegistry.rootScope
    // Same split as the catalog import: the sample sets what is shown, and the resolved view model
    // only goes in as vm.
    val vm = scope.get<CustomerEditorViewModel>()
    CustomerEditorBody(
        state = sample,
        vm = vm,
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
    val scope = koin.scopeRegistry.rootScope
    // Same split: stadtwerkeState sets what is shown, and the view model from the root scope is
    // only passed along.
    val vm = scope.get<CustomersViewModel>()
    CustomersBody(
        state = stadtwerkeState,
        vm = vm,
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
    val scope = koin.scopeRegistry.rootScope
    // The wizard renders the given sample, not the view model's own state; the view model from the
    // root scope is only handed over as vm. Koin's get throws if no definition is registered
    // there.
    val vm = scope.get<CatalogCsvImportWizardViewModel>()
    CatalogCsvImportWizardBody(
        state = sample,
        vm = vm,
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
    // The state is read from the view model here and handed to the body together with that same
    // view model, so both describe one journal.
    val t = journalVm.state.value
    JournalBody(
        state = t,
        vm = journalVm,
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
    // The state comes from the view model itself, unlike the contacts and catalog screens, which
    // take a sample.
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
    val st = stornoVm.state.value
    // This is the same body as renderBookingEditorBody; only the view model passed in differs.
    BookingEditorBody(
        state = st,
        vm = stornoVm,
        navigator = navigator,
    )
}
