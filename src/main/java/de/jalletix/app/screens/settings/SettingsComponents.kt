package de.jalletix.app.screens.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.RdTooltip
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Layout primitives shared by the Settings screen. Where the design system
 * already ships a primitive (Segmented, Toggle, Buttons, text field) the
 * row helpers below delegate to it; the leaves here are the structural
 * pieces: cards, two-column rows, plain value readouts, tooltip wrapping,
 * and the section header.
 */

/**
 * Card frame: `surface` background in the card shape with a 1 dp
 * `borderCard` border. Section body provides its own rows + inner padding.
 */
@Composable
fun SettingsCard(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    val shapes = LocalRdShapes.current
    Column(
        modifier
            .fillMaxWidth()
            .background(rd.surface, shapes.card)
            .border(BorderStroke(1.dp, rd.borderCard), shapes.card),
    ) {
        // Card header: title + optional trailing controls.
        // Padding 14 v × 18 h.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(title, style = t.cardTitle.copy(color = rd.ink))
            // The trailing controls get their own Row with 8 dp gaps. SpaceBetween pushes this Row
            // to the right edge, opposite the title.
            if (trailing != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    trailing()
                }
            }
        }
        // This is the 1 dp divider between the header and the body. Rows start directly below it.
        Box(Modifier.fillMaxWidth().height(1.dp).background(rd.borderDivider))
        content()
    }
}

/**
 * Two-column row: left = label + optional small hint; right = arbitrary
 * content (toggle, segmented, text field, readout, button row). The last
 * row in a card omits the bottom divider (caller drives that).
 */
@Composable
fun SettingsRow(
    label: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    last: Boolean = false,
    alignTop: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 28.dp)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = if (alignTop) Alignment.Top else Alignment.CenterVertically,
        ) {
            // The label column is 240 dp wide, including its 16 dp end padding, in every row. This
            // makes the right-hand content start at the same x position across all rows and cards.
            Column(Modifier.width(240.dp).padding(end = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BasicText(label, style = t.body.copy(color = rd.ink))
                if (hint != null) BasicText(hint, style = t.caption.copy(color = rd.muted))
            }
            // This takes all width left after the fixed label column. Content such as a value
            // readout can then use weight to fill it.
            Row(
                Modifier.weight(1f),
                verticalAlignment = if (alignTop) Alignment.Top else Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                content()
            }
        }
        // The row draws its own bottom divider. The last row in a card skips it so no line is
        // doubled against the card border.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(rd.borderRow))
    }
}

/**
 * Plain value row: label on the left, value (mono / regular) on the
 * right. Optional trailing action (button, pill).
 */
@Composable
fun SettingsValueRow(
    label: String,
    value: String,
    hint: String? = null,
    mono: Boolean = false,
    last: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    SettingsRow(label = label, hint = hint, last = last) {
        // The weight makes the value fill the remaining width, which pushes the trailing action to
        // the right edge. A long value takes space from nothing but itself.
        BasicText(
            value,
            style = (if (mono) t.mono else t.body).copy(color = rd.ink),
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}

/**
 * Two-column row backed by an [RdTextField]. Optional inline error line
 * sits below the field (caption + toneRedFg). [enabled] flag mirrors the
 * field's disabled state (read-only vs editable).
 */
@Composable
fun SettingsTextRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    error: String? = null,
    placeholder: String? = null,
    last: Boolean = false,
    enabled: Boolean = true,
) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    // An error adds a caption below the field. Top alignment keeps the label level with the field
    // instead of centred on the taller field-plus-error column.
    SettingsRow(label = label, hint = hint, last = last, alignTop = error != null) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The caller's modifier goes on the text field, not on the row, so any size or focus
            // modifiers passed in affect the field itself.
            RdTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier.fillMaxWidth(),
                placeholder = placeholder,
                enabled = enabled,
            )
            if (error != null) {
                BasicText(error, style = t.caption.copy(color = rd.toneRedFg))
            }
        }
    }
}

/**
 * Two-column row backed by the project [SegmentedControl].
 */
@Composable
fun <T> SettingsSegmentedRow(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    optionLabel: (T) -> String,
    hint: String? = null,
    last: Boolean = false,
) {
    SettingsRow(label = label, hint = hint, last = last) {
        SegmentedControl(
            options = options,
            selected = selected,
            onSelect = onSelect,
            label = optionLabel,
        )
    }
}

/**
 * Two-column row backed by the project toggle primitive. The right slot
 * shows the toggle switch, which also receives the row label.
 */
@Composable
fun SettingsToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    hint: String? = null,
    enabled: Boolean = true,
    last: Boolean = false,
) {
    SettingsRow(label = label, hint = hint, last = last) {
        // The toggle receives the row label as well as the row showing it.
        RdToggle(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled, label = label)
    }
}

/**
 * Two-column row backed by a caller-supplied button row. Caller passes
 * `Modifier.padding()`-free content; this composable handles the card
 * divider and padding only.
 */
@Composable
fun SettingsButtonsRow(
    label: String,
    hint: String? = null,
    last: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The content is passed through unchanged. Spacing and vertical centring come from
    // SettingsRow.
    SettingsRow(label = label, hint = hint, last = last, content = content)
}

/** Convenience aliases for ergonomic call sites. */
@Composable
fun SettingsPrimary(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: String? = null) {
    PrimaryButton(text, onClick, icon = icon, enabled = enabled, size = RdButtonSize.Regular)
}

@Composable
fun SettingsSecondary(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: String? = null) {
    SecondaryButton(text, onClick, icon = icon, enabled = enabled, size = RdButtonSize.Regular)
}


/**
 * Wraps [content] in a [TooltipArea] showing an [RdTooltip] when [text]
 * is non-null; otherwise [content] is placed in a plain [Box].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WithTooltip(text: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    if (text == null) {
        // A null text still wraps the content in a Box so the modifier is applied in both
        // branches.
        Box(modifier) { content() }
    } else {
        // The tooltip appears after the pointer has rested for 300 ms.
        TooltipArea(
            tooltip = { RdTooltip(text = text) },
            modifier = modifier,
            delayMillis = 300,
            content = content,
        )
    }
}

/**
 * Muted footnote, padded to line up with the card rows.
 */
@Composable
fun SettingsNote(text: String, modifier: Modifier = Modifier) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    // Padding of 18 dp horizontal and 12 dp vertical matches SettingsRow, so the note lines up
    // with the labels above it.
    BasicText(
        text = text,
        modifier = modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        style = t.small.copy(color = rd.muted),
    )
}

/** Section header (level above the card). */
@Composable
fun SettingsSectionHeader(title: String, subtitle: String? = null) {
    val rd = LocalRdColors.current
    val t = LocalRdTypography.current
    Column(
        Modifier.padding(bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        BasicText(title, style = t.sectionTitle.copy(color = rd.ink, fontWeight = FontWeight.SemiBold))
        if (subtitle != null) {
            BasicText(subtitle, style = t.small.copy(color = rd.muted))
        }
    }
}

@Composable
fun <T> SegmentedRowContent(
    options: List<T>,
    selected: T,
    enabled: Boolean,
    onSelect: (T) -> Unit,
    label: (T) -> String,
) {
    // At 0.55 alpha the whole control looks disabled. Only this Box gets the modifier, so the
    // enabled case draws at full strength.
    Box(
        if (enabled) Modifier else Modifier.alpha(0.55f),
    ) {
        SegmentedControl(
            options = options,
            selected = selected,
            onSelect = { if (enabled) onSelect(it) },
            label = label,
        )
    }
}

/**
 * Read-only dropdown-style affordance: a disabled, fixed-width
 * [RdTextField] showing [text].
 */
@Composable
fun RdDropdownReadOnly(text: String) {
    // The field is disabled and ignores edits, so the shown text changes only when the caller
    // passes a new [text]. Its width is fixed at 180 dp.
    RdTextField(
        value = text,
        onValueChange = {},
        modifier = Modifier.width(180.dp),
        enabled = false,
    )
}
