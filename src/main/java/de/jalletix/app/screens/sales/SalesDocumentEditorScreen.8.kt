package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Closes the enlarged PDF preview and tells the view model to drop it.
private fun dismissPreview(viewModel: SalesEditorViewModel, enlargePreviewDelegate: MutableState<Boolean>) {
    enlargePreviewDelegate.value = false
    viewModel.dismissPdfPreview()
}

// Opens the editor for the given sales document.
private fun openDocument(navigator: Navigator, document: SalesDocument) {
    navigator.push(editorRoute(document))
}

// Content of the customer popup menu: one entry per customer plus an entry to create a new one.
@Composable
private fun ColumnScope.CustomerMenuContent(typography: RdTypography, colors: RdColors, navigator: Navigator, openDelegate: MutableState<Boolean>, viewModel: SalesEditorViewModel, state: SalesEditorUiState) {
    val isOpen = openDelegate.value
    // Keyed on the open flag, so the customer list is fetched again each time the menu opens or
    // closes and otherwise stays cached across recompositions.
    val customers = remember(isOpen) { viewModel.customers() }
    // An empty list only adds this hint; the create entry below is still shown.
    if (customers.isEmpty()) {
        BasicText(
            "Noch keine Kunden angelegt.",
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            typography.small.copy(color = colors.muted)
        )
    }
    // The selected entry is matched by customer number, while picking one passes the id to the
    // view model.
    customers.forEach { option ->
        SalesMenuItem(
            label = option.displayName,
            onClick = remember(viewModel, option) {
                {
                    openDelegate.value = false
                    viewModel.setCustomer(option.id)
                }
            },
            selected = option.customerNumber == state.customerNumber,
            mono = option.customerNumber
        )
    }
    SalesMenuItem(
        label = "+ Neuen Kunden anlegen",
        onClick = remember(navigator) {
            {
                // The menu is closed before leaving for the customer editor.
                openDelegate.value = false
                navigator.push(Route.CustomerEditor())
            }
        }
    )
}
