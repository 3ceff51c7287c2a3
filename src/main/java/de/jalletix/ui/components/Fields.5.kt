package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography

// Dropdown field: shows the selected option's label and opens a menu of all options on click.
@Composable
fun <T> RdDropdown(
    selected: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    dropdownLabel: String? = null,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // One shape is passed to the background, the border and rdClickable.
    val shape = LocalRdShapes.current.control
    // The menu starts closed. remember keeps this open/closed state only while this call stays in
    // composition.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        // The spoken description exists only when dropdownLabel is given, joined with the current
        // label, e.g. "Status" and "Paid" give "Status: Paid". Otherwise rdClickable gets null.
        Row(
            modifier = Modifier
                .height(32.dp)
                .background(colors.surface, shape)
                .border(BorderStroke(1.dp, colors.borderControl), shape)
                .rdClickable(
                    onClick = { expanded = true },
                    shape = shape,
                    role = Role.DropdownList,
                    contentDescription = dropdownLabel?.let { "$it: ${label(selected)}" },
                )
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(text = label(selected), style = typography.small.copy(color = colors.ink))
            Icon(name = "expand_more", size = 16.dp, tint = colors.muted)
        }
        RdDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The selected value need not be in options. With an empty list the menu opens with no
            // rows, and the field still shows label(selected).
            options.forEach { option ->
                val optionLabel = label(option)
                // The menu closes before onSelect runs, so it hides even if the caller keeps the
                // same selected value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .rdClickable(
                            onClick = {
                                expanded = false
                                onSelect(option)
                            },
                        )
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(text = optionLabel, style = typography.small.copy(color = colors.ink))
                }
            }
        }
    }
}
