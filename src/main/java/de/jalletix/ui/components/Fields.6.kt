package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors

/* ============================================================
 *  Fields
 * ========================================================= */

@Composable
fun RdToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
) {
    val colors = LocalRdColors.current
    val track = if (checked) colors.accent else colors.borderControl
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .width(36.dp)
            .height(21.dp)
            .background(track, RoundedCornerShape(50))
            .rdToggleable(checked, onCheckedChange, Role.Switch, label, enabled, RoundedCornerShape(50))
            .padding(2.dp),
        // The thumb sits at the end when on and at the start when off.
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // After the 2dp padding the 21dp track leaves exactly 17dp of height, so the thumb fills
        // it vertically and travels 36 - 4 - 17 = 15dp between off and on.
        Box(
            Modifier
                .size(17.dp)
                .background(Color.White, CircleShape)
        )
    }
}

@Composable
fun RdCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
) {
    val colors = LocalRdColors.current
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier.alpha(if (enabled) 1f else 0.5f)
            .size(17.dp)
            .background(if (checked) colors.ink else Color.Transparent, shape)
            .border(BorderStroke(1.dp, if (checked) colors.ink else colors.borderControl), shape)
            .rdToggleable(checked, onCheckedChange, Role.Checkbox, label, enabled, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The 13dp check leaves 2dp on each side of the 17dp box and is drawn white only over the
        // ink fill.
        if (checked) Icon("check", size = 13.dp, tint = Color.White)
    }
}

@Composable
fun RdRadioGroup(
    value: String,
    onChange: (String) -> Unit,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    itemContent: (@Composable (optionValue: String, label: String, selected: Boolean, onSelect: () -> Unit) -> Unit)? = null,
) {
    // selectableGroup marks the column as one radio group, so the rows are treated as a single
    // choice.
    Column(modifier = modifier.padding(contentPadding).selectableGroup()) {
        for ((optionValue, label) in options) {
            // Matching is by exact string, so a value that equals no option leaves every mark
            // empty, and duplicate option values would all show selected.
            val selected = value == optionValue
            val select = { onChange(optionValue) }
            // A custom row gets no selectable modifier here, so the caller must attach onSelect
            // itself; the default row below wires it through rdSelectable.
            if (itemContent != null) {
                itemContent(optionValue, label, selected, select)
            } else {
                Row(
                    Modifier.rdSelectable(selected, select).padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RdRadioMark(selected)
                    Spacer(Modifier.width(10.dp))
                    Text(label, style = TextStyle(fontSize = 13.5.sp), color = Rd.colors.ink)
                }
            }
        }
    }
}

@Composable
internal fun RdRadioMark(selected: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(17.dp)
            .clip(CircleShape)
            .border(1.dp, if (selected) Rd.colors.ink else Rd.colors.borderControl, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A 9dp dot inside the 17dp ring leaves a 4dp gap on each side.
        if (selected) Box(Modifier.size(9.dp).clip(CircleShape).background(Rd.colors.ink))
    }
}
