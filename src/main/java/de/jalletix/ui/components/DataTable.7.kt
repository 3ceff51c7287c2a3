package de.jalletix.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.jalletix.ui.i18n.BasicText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Auswahl-Umschaltung einer Zeile; der neue Checkbox-Wert selbst wird nicht gebraucht. */
private fun <T> rowToggleHandler(onToggleSelect: ((T) -> Unit)?, row: T): (Boolean) -> Unit =
    { onToggleSelect?.invoke(row) }

/**
 * Einträge des Kontextmenüs einer Zeile. Ein Klick schließt das Menü und
 * führt die Aktion des Eintrags in [menuScope] aus.
 */
@Composable
private fun <T> ColumnScope.DataTableRowMenuItems(
    contextMenuItems: (T) -> List<RdContextMenuItem>,
    row: T,
    menuScope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
) {
    // The list is rebuilt from the row on every recomposition, and an empty list shows no entries.
    // The menu closes before the launch, so a slow or failing action never keeps it open.
    contextMenuItems(row).forEach { item ->
        DropdownMenuItem(
            text = { BasicText(item.label) },
            onClick = {
                menuOpen.value = false
                menuScope.launch { item.onClick() }
            },
        )
    }
}
