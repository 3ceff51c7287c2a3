/*
 * Renders the supplier list page from the state of SuppliersViewModel. The page has a header with
 * CSV import and new-supplier buttons, a row with the active/archived tabs and a filter field, a
 * bulk-archive bar that appears only while rows are selected, and a selectable data table. User
 * input goes back to the view model through setArchivedTab, setQuery, toggleSelect,
 * archiveSelected, archive and restore. Navigation goes through Navigator.push to the supplier
 * editor or the import wizard. One FocusRequester is shared by the keyboard shortcut and the
 * search field, so the filter shortcut can move focus into the field.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.domain.contacts.Supplier
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdContextMenuItem
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Supplier list with default expense account and last-invoice data. */
@Composable
fun SuppliersScreen(route: Route.Suppliers) {
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<SuppliersViewModel>()
    // Each new state value recomposes the page. The fields read here are suppliers, accounts,
    // openBySupplier, lastInvoiceBySupplier, selectedIds, query and archivedTab.
    val state by viewModel.state.collectAsState()
    val colors = RdTheme.colors
    val type = RdTheme.typography

    // Keyboard shortcuts: new supplier and focus the filter field.
    val filterFocus = remember { FocusRequester() }
    // The lambda is keyed on navigator, so the same instance survives recomposition. The trailing
    // Unit makes it a () -> Unit whatever push returns. Calling SupplierEditor without an id opens
    // an empty editor.
    val openNewSupplier = remember(navigator) { { navigator.push(Route.SupplierEditor()); Unit } }
    // This only has an effect once filterFocus has been attached to the search field further down.
    val focusFilter = remember { { filterFocus.requestFocus(); Unit } }
    // The same openNewSupplier lambda also drives the primary button, so the shortcut and the
    // click behave the same.
    RegisterShortcuts(onNew = openNewSupplier, onFilter = focusFilter)

    Column(Modifier.fillMaxSize().rdPagePadding()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                BasicText(ContactsStrings.suppliersTitle, style = type.pageTitle.copy(color = colors.ink))
                BasicText(ContactsStrings.suppliersSubtitle, style = type.body.copy(color = colors.muted))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // ContactImportEntity.Supplier tells the shared contacts import wizard which
                // entity type to import.
                val openCsvImport = remember(navigator) {
                    { navigator.push(Route.ContactsCsvImportWizard(ContactImportEntity.Supplier)); Unit }
                }
                SecondaryButton(ContactsStrings.csvImportWizardTitle, openCsvImport, icon = "upload")
                // The platform's "new" shortcut is passed in so the button can show it as a hint.
                // It is not registered again here.
                PrimaryButton(
                    ContactsStrings.newSupplier,
                    openNewSupplier,
                    icon = "add",
                    shortcut = RdTheme.platform.shortcuts.new,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tab values map to false for active and true for archived. The selected tab comes
            // from state.archivedTab, so the view model alone decides which tab is shown.
            val onArchivedTab = remember(viewModel) { { a: Boolean -> viewModel.setArchivedTab(a) } }
            PillTabs(
                listOf(
                    PillTab(false, ContactsStrings.tabActive),
                    PillTab(true, ContactsStrings.tabArchived),
                ),
                state.archivedTab,
                onArchivedTab,
            )
            val onQuery = remember(viewModel) { { q: String -> viewModel.setQuery(q) } }
            // The width is fixed at 260 dp. The filter shortcut is passed for display, and
            // filterFocus attaches the field to the requester used by the shortcut.
            RdSearchField(
                state.query,
                onQuery,
                Modifier.width(260.dp),
                ContactsStrings.filterPlaceholder,
                RdTheme.platform.shortcuts.filter,
                filterFocus,
            )
        }
        // In the column list below, only number, name, city and last invoice can be sorted. Name
        // and city sort by their lowercase text, so "aachen" and "Aachen" compare equal. A missing
        // city sorts as an empty string, which puts it first in ascending order. Last invoice
        // sorts by the toString of the stored value, with an empty string when the supplier has
        // none.
        Spacer(Modifier.height(12.dp))

        // The bar is shown only while at least one row is selected. For example, three selected
        // ids render selectionCount(3) next to the archive button.
        if (state.selectedIds.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(ContactsStrings.selectionCount(state.selectedIds.size), style = type.small.copy(color = colors.muted))
                // archiveSelected takes no argument, so the view model works on its own selection
                // set rather than one passed from here.
                val onArchiveSelected = remember(viewModel) { { viewModel.archiveSelected(); Unit } }
                SecondaryButton(ContactsStrings.archiveSelected, onArchiveSelected, icon = "archive")
            }
        }

        // Remember the list state per view, including the active tab (mode = archivedTab).
        PersistListState(
            listId = "suppliers",
            current = state.archivedTab,
            options = listOf(false, true),
            onRestore = remember(viewModel) { { a: Boolean -> viewModel.setArchivedTab(a) } },
        )

        // Text columns sort by their lowercase value.
        val columns = listOf(
            RdColumn<Supplier>(
                header = ContactsStrings.colNumber,
                width = RdColumnWidth.Fixed(90.dp),
                sortable = true,
                sortValue = { it.supplierNumber },
                cell = { RdCellText(it.supplierNumber) },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colName,
                width = RdColumnWidth.Weighted(),
                sortable = true,
                sortValue = { it.name.lowercase() },
                cell = { RdCellText(it.name) },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colCity,
                width = RdColumnWidth.Fixed(120.dp),
                sortable = true,
                sortValue = { it.address?.city?.lowercase() ?: "" },
                cell = { RdCellText(it.address?.city ?: "\u2014") },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colDefaultAccount,
                width = RdColumnWidth.Fixed(190.dp),
                cell = { supplier ->
                    val account = state.accounts.firstOrNull { it.id == supplier.defaultExpenseAccountId }
                    RdCellText(account?.let { "${it.number} ${it.name}" } ?: "\u2014")
                },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colVatId,
                width = RdColumnWidth.Fixed(140.dp),
                cell = { RdCellText(it.vatId ?: "\u2014") },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colOpen,
                width = RdColumnWidth.Fixed(100.dp),
                align = TextAlign.End,
                cell = { supplier ->
                    val open = state.openBySupplier[supplier.id]
                    RdCellText(
                        GermanFormat.money(open ?: Money.ZERO_EUR),
                        align = TextAlign.End,
                        mono = true,
                        color = if (open != null) colors.ink else colors.muted,
                    )
                },
            ),
            RdColumn<Supplier>(
                header = ContactsStrings.colLastInvoice,
                width = RdColumnWidth.Fixed(110.dp),
                sortable = true,
                sortValue = { state.lastInvoiceBySupplier[it.id]?.toString() ?: "" },
                cell = { supplier ->
                    RdCellText(
                        state.lastInvoiceBySupplier[supplier.id]?.let(GermanFormat::date) ?: "—",
                        mono = true,
                    )
                },
            ),
        )

        // The default-account cell looks up state.accounts by id with firstOrNull on every render.
        // A missing account, or no matching id, shows an em dash. The open-amount cell falls back
        // to Money.ZERO_EUR when the supplier has no map entry and mutes the colour in that case.
        // A real zero entry is shown in ink colour.
        Box(Modifier.fillMaxSize()) {
            // Rows are keyed by supplier id, and a row click opens the editor for that id. The
            // listId "suppliers" matches the one given to PersistListState above. The footer
            // counts the rows currently shown, not every stored supplier. The empty state counts
            // as filtered when the query is non-blank or the archived tab is active.
            DataTable(
                columns = columns,
                rows = state.suppliers,
                modifier = Modifier.fillMaxSize(),
                rowKey = { it.id },
                onRowClick = { navigator.push(Route.SupplierEditor(it.id)) },
                selectable = true,
                selection = state.selectedIds,
                onToggleSelect = { viewModel.toggleSelect(it.id) },
                // Context menu: open, and archive or restore depending on the supplier's state.
                contextMenuItems = remember(navigator, viewModel) {
                    { supplier: Supplier ->
                        listOf(
                            RdContextMenuItem(ContactsStrings.actionOpen) {
                                // The menu lambda is remembered on navigator and viewModel and is
                                // called once per supplier. Only the supplier argument changes
                                // between rows.
                                navigator.push(Route.SupplierEditor(supplier.id))
                            },
                            if (!supplier.archived) {
                                // Each supplier gets exactly one of archive or restore, chosen by
                                // its archived flag. An active supplier gets archive.
                                RdContextMenuItem(ContactsStrings.actionArchive) { viewModel.archive(supplier.id) }
                            } else {
                                // Restore is offered only for archived suppliers, which normally
                                // appear on the archived tab.
                                RdContextMenuItem(ContactsStrings.actionRestore) { viewModel.restore(supplier.id) }
                            },
                        )
                    }
                },
                footer = {
                    BasicText("${state.suppliers.size} Lieferanten", style = type.small.copy(color = colors.muted))
                },
                listId = "suppliers",
                emptyState = {
                    ListEmptyState(
                        noun = "Lieferanten",
                        ctaLabel = ContactsStrings.newSupplier,
                        onCta = remember(navigator) { { navigator.push(Route.SupplierEditor()); Unit } },
                        filtered = state.query.isNotBlank() || state.archivedTab,
                        icon = "local_shipping",
                    )
                },
            )
        }
    }
}
