package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.localRdColors
import kotlinx.coroutines.launch

/**
 * Eine Tabellenzeile: Hintergrund je nach Auswahl/Hover, Klick- und Kontextmenü-Behandlung,
 * optionale Auswahl-Checkbox und eine Zelle je sichtbarer Spalte.
 */
@Composable
private fun <T> DataTableRow(
    row: T,
    columns: List<RdColumn<T>>,
    visible: List<Int>,
    widths: List<MutableState<Dp>>,
    selectable: Boolean,
    selected: Boolean,
    onToggleSelect: (T) -> Unit,
    onRowClick: ((T) -> Unit)?,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)?,
) {
    val colors = localRdColors.current
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)
    var menuOpen by remember { mutableStateOf(false) }

    // Selection wins over hover, so a selected row keeps its colour while the pointer is over it.
    val bg =
        when {
            selected -> colors.selectedRow
            hovered -> colors.hoverRow
            else -> Color.Transparent
        }
    Box {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(bg)
                    // Lang drücken oder die Menütaste öffnet das Kontextmenü.
                    .then(
                        if (contextMenuItems != null) {
                            // Keyed on row so the gesture detector restarts when the row changes;
                            // otherwise a long press would open the menu for whichever row was
                            // first composed here.
                            Modifier
                                .pointerInput(row) { detectTapGestures(onLongPress = { menuOpen = true }) }
                                .onKeyEvent { e ->
                                    if (e.type == KeyEventType.KeyDown && e.key == Key.Menu) {
                                        // Returning true consumes the menu key; any other key
                                        // returns false and passes on.
                                        menuOpen = true; true
                                    } else {
                                        false
                                    }
                                }
                        } else {
                            Modifier
                        },
                    ).then(
                        if (onRowClick != null) {
                            // Shares the interaction source that hovered is read from, so the
                            // click target and the hover background track the same pointer.
                            Modifier.rdClickable(
                                onClick = { onRowClick(row) },
                                selected = selected,
                                shape = RoundedCornerShape(0.dp),
                                interactionSource = interactionSource,
                            )
                        } else {
                            Modifier
                        },
                    ).padding(horizontal = 18.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectable) {
                // Fixed width keeps the cells of every selectable row starting at the same offset.
                Box(Modifier.width(24.dp)) {
                    RdCheckbox(
                        selected,
                        onCheckedChange = { onToggleSelect(row) },
                        contentDescription = "Zeile ausw\u00e4hlen",
                    )
                }
            }
            // Entries in visible are indices into both columns and widths, so those two lists must
            // stay index-aligned and cover every visible index.
            visible.forEach { i ->
                val column = columns[i]
                Box(
                    columnWidthModifier(column.width, widths[i].value),
                    contentAlignment = if (column.align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    column.cell(row)
                }
            }
        }
        if (contextMenuItems != null) {
            val menuScope = rememberCoroutineScope()
            RdDropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // A click closes the menu before launching the item action, so a suspending action
                // never holds the menu open. The scope is cancelled if this row leaves
                // composition, which also cancels any action still running.
                contextMenuItems(row).forEach { item ->
                    RdDropdownMenuItem(
                        text = item.label,
                        onClick = {
                            menuOpen = false
                            menuScope.launch { item.onClick() }
                        },
                    )
                }
            }
        }
    }
}
