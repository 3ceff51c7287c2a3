package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding

// Body of the customers screen: the title row, the archive tabs with the
// search field, and the two cards.
@Composable
fun CustomersBody(state: CustomersUiState, viewModel: CustomersViewModel, navigator: Navigator) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Remembered so the shortcut and the search field share one FocusRequester across
    // recompositions; a fresh instance would not be attached to the field.
    val filterFocus = remember { FocusRequester() }
    // Keyed on navigator so the lambda stays the same object across recompositions and is rebuilt
    // only when the navigator changes; CustomerEditor() without an id opens an empty editor.
    val newCustomer = remember(navigator) { { navigator.push(Route.CustomerEditor()) } }
    val focusFilter = remember { { filterFocus.requestFocus() } }
    RegisterShortcuts(onNew = newCustomer, onFilter = focusFilter)

    Column(modifier = Modifier.fillMaxSize().rdPagePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                BasicText(contactsStrings.customersTitle, style = t.pageTitle.copy(color = c.ink))
                BasicText(contactsStrings.customersSubtitle, style = t.body.copy(color = c.muted))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SecondaryButton(contactsStrings.csvImportWizardTitle, remember(navigator) { { navigator.push(Route.ContactsCsvImportWizard(ContactImportEntity.Customer)) } }, icon = "upload")
                // Shows the same "new" shortcut that RegisterShortcuts binds, and both open the
                // editor the same way.
                PrimaryButton(contactsStrings.newCustomer, remember(navigator) { { navigator.push(Route.CustomerEditor()) } }, icon = "add", shortcut = RdTheme.platform.shortcuts.new)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Tab values are booleans matched against state.archivedTab: false is active, true is
            // archived.
            PillTabs(
                tabs = listOf(PillTab(false, contactsStrings.tabActive), PillTab(true, contactsStrings.tabArchived)),
                selected = state.archivedTab,
                onSelect = remember(viewModel) { { viewModel.setTab(it) } },
            )
            // Receives filterFocus, which the filter shortcut registered above focuses.
            RdSearchField(
                value = state.query,
                onValueChange = remember(viewModel) { { viewModel.setQuery(it) } },
                modifier = Modifier.width(260.dp),
                placeholder = contactsStrings.filterPlaceholder,
                shortcutLabel = RdTheme.platform.shortcuts.filter,
                focusRequester = filterFocus,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: the customer list.
            Card(modifier = Modifier.width(340.dp).fillMaxHeight(), padding = 0.dp) {
                if (state.items.isEmpty()) {
                    // The empty text depends on the tab, so an empty archive reads differently
                    // from having no active customers.
                    EmptyState(Icons.Outlined.People, contactsStrings.customersEmptyTitle, if (!state.archivedTab) contactsStrings.customersEmptyText else contactsStrings.customersEmptyTextArchive, modifier = Modifier.fillMaxSize())
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying by customer id keeps row state attached to the right customer
                        // when filtering or switching tabs changes the list; LazyColumn throws if
                        // two items share an id.
                        items(state.items, key = { it.customer.id }) { item ->
                            CustomerListRow(item, item.customer.id == state.selectedId, remember(viewModel, item) { { viewModel.select(item.customer.id) } })
                            HairlineDivider()
                        }
                    }
                }
            }
            // Right: detail.
            Card(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Read into a local so the null check smart-casts and the edit lambda captures
                // this same detail.
                val detail = state.detail
                if (detail == null) EmptyState(Icons.Outlined.Person, contactsStrings.customersTitle, modifier = Modifier.fillMaxSize())
                else CustomerDetailContent(detail, { navigator.push(Route.CustomerEditor(detail.customer.id)) }, remember(viewModel) { { viewModel.toggleArchive() } }, remember(viewModel) { { viewModel.deselect() } })
            }
        }
    }
}
