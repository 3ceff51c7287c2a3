package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject

private class SalesLineMenuContentRenderer(
    private val state: SalesLineMenuContentState,
) {
    @Composable
    fun ColumnScope.Render() {
        popupMenuContent()
    }

    @Composable
    private fun ColumnScope.popupMenuContent() {
        // Keyed on catalogOpen so the catalog is reread each time the menu opens or closes, and
        // articles created in the editor appear on the next opening.
        val items = remember(state.catalogOpen.value) { state.viewModel.catalogItems() }
        val navigator = koinInject<Navigator>()
        if (items.isEmpty()) {
            BasicText(
                text = "Noch keine Artikel angelegt.",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
            )
        }
        for (item in items) {
            SalesMenuItem(
                label = item.name,
                onClick = {
                    state.catalogOpen.value = false
                    state.viewModel.addFromCatalog(item)
                },
                trailing = SalesFormat.unitPrice(item.netPrice),
            )
        }
        // Shown even when the catalog is empty, so the empty hint always has an action beneath it.
        SalesMenuItem(
            label = "+ Neuen Artikel anlegen",
            onClick = {
                state.catalogOpen.value = false
                navigator.push(Route.ItemEditor())
            },
        )
    }
}

private data class SalesLineMenuContentState(
    val viewModel: SalesEditorViewModel,
    val catalogOpen: MutableState<Boolean>,
)

private data class InlineFieldFocus(
    val wasFocused: MutableState<Boolean>,
    val onCommit: () -> Unit,
) {
    // Commits when the field loses focus, then records the new focus state.
    fun onFocusChanged(it: FocusState) {
        // Only a focused-to-unfocused change commits, so an unfocused event on a field that had no
        // recorded focus does nothing.
        if (wasFocused.value && !it.isFocused) {
            onCommit()
        }
        // Updated after the check, so the check compares against the previous focus state.
        wasFocused.value = it.isFocused
    }
}

private data class InlineFieldValue(
    val onValueChange: (String) -> Unit,
    val wrap: Boolean,
) {
    // Wrapping fields stay on one logical line: line breaks become spaces.
    fun onInput(it: String) {
        // Only "\n" is replaced, one for one: "a\nb" becomes "a b" at the same length.
        onValueChange(if (wrap) it.replace("\n", " ") else it)
    }
}

private data class QuantityInputFocus(
    val wasFocused: MutableState<Boolean>,
    val onCommit: () -> Unit,
) {
    // Commits when the field loses focus, then records the new focus state.
    fun onFocusChanged(it: FocusState) {
        if (wasFocused.value && !it.isFocused) {
            onCommit()
        }
        wasFocused.value = it.isFocused
    }
}
