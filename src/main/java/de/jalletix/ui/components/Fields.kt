/*
 * Builds the app's form controls in Compose. Callers own the values and receive changes through
 * callbacks, while UI state such as focus, menu expansion or picker visibility lives in remember.
 * The text, number, money, date and search inputs each place a BasicTextField inside
 * RdFieldChrome. That frame draws the border, focus ring and disabled look, and hands its content
 * a modifier that carries its FocusRequester. The date field adds touched-based validation, a
 * picker popup and formatGermanDateInput on top of that frame. Dropdown, toggle, checkbox and
 * radio controls draw their own boxes, and the private helpers near the end wrap MutableState
 * reads and writes and split field contents into separate composables.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanDate
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.tabularNums
import kotlinx.datetime.LocalDate

// Bordered input field frame with optional leading and trailing slots and focus handling.
@Composable
private fun RdFieldChrome(
    modifier: Modifier = Modifier,
    height: Dp = 34.dp,
    enabled: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    alignTop: Boolean = false,
    error: Boolean = false,
    content: @Composable (contentModifier: Modifier) -> Unit,
) {
    // Theme colors and the control shape come from composition locals, so the frame follows
    // whichever theme provider encloses it.
    val c = LocalRdColors.current
    // The same shape is used for the background and for both borders, so the fill and every
    // outline share the same corners.
    val shape = LocalRdShapes.current.control
    // Fokus sichtbar machen; der Klick auf den Chrome fokussiert das innere Feld.
    val focused = remember { mutableStateOf(false) }
    // Each frame gets one requester, remembered across recompositions. The tap handler and the
    // content modifier must share this object so that a tap anywhere on the frame reaches the
    // inner field.
    val focusRequester = remember { FocusRequester() }
    // Modifier order matters here. The alpha wraps everything, and the tap handler covers the full
    // frame including its padding. The base border is drawn before the focus border, so the 2dp
    // accent ring paints over the 1dp or 1.5dp one. onFocusChanged stores isFocused in focused,
    // which switches that ring on. Padding comes last, so it only insets the children.
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.55f)
            .then(
                if (enabled) {
                    // Only an enabled frame shows the text cursor on hover and turns taps into
                    // focus requests; a disabled frame gets a plain Modifier and ignores taps.
                    Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .pointerInput(Unit) {
                            // runCatching absorbs the exception that requestFocus raises when no
                            // focus target is attached to the requester, for example when the
                            // content never applied the modifier it was given.
                            detectTapGestures(onTap = { runCatching { focusRequester.requestFocus() } })
                        }
                } else {
                    Modifier
                },
            )
            .height(height).background(if (enabled) c.surface else c.subtle, shape)
            .border(
                BorderStroke(
                    if (error) 1.5.dp else 1.dp,
                    if (error) c.toneRedFg else c.borderControl,
                ),
                shape,
            )
            .onFocusChanged { focused.value = it.isFocused }
            .then(
                if (focused.value) Modifier.border(BorderStroke(2.dp, c.accent), shape)
                else Modifier,
            )
            .padding(start = 10.dp, top = if (alignTop) 8.dp else 0.dp, end = 10.dp),
        verticalAlignment = if (alignTop) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leading and trailing slots keep their natural width. spacedBy(8.dp) puts 8dp only
        // between children that are present, so an absent slot adds no gap.
        if (leading != null) leading()
        // The weighted Box takes all the width the slots leave. The content receives the
        // focusRequester modifier and has to apply it to its focusable field, otherwise a tap on
        // the frame has nothing to focus.
        Box(Modifier.weight(1f)) { content(Modifier.focusRequester(focusRequester)) }
        if (trailing != null) trailing()
    }
}

/** Texteingabefeld im gemeinsamen Feldgehäuse; mehrzeilig, wenn [singleLine] false ist. */
@Composable
fun RdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    height: Dp = 34.dp,
) {
    // A disabled field draws its ink at alpha 0.5 inside the frame's 0.55 alpha, so its text ends
    // up at 0.5 × 0.55 = 0.275 effective opacity.
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // Multi-line fields set alignTop, so the frame aligns children to the top and adds 8dp of top
    // padding instead of centering them. The height still defaults to 34dp, so a multi-line caller
    // must pass a larger height itself.
    RdFieldChrome(
        modifier = modifier,
        height = height,
        enabled = enabled,
        alignTop = !singleLine,
    ) { field ->
        BasicTextField(
            value = value, onValueChange = onValueChange,
            enabled = enabled, singleLine = singleLine, keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            textStyle = typography.body.copy(color = if (enabled) colors.ink else colors.ink.copy(alpha = 0.5f)),
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.ink),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is stacked under inner() in the same Box. It shows only
                    // while value is empty and vanishes with the first typed character; a null
                    // placeholder shows nothing.
                    if (placeholder != null && value.isEmpty()) BasicText(placeholder, style = typography.body.copy(color = colors.muted))
                    inner()
                }
            },
            modifier = field
        )
    }
}

/** Rechtsbündiges Zahlenfeld mit optionalem Suffix (z. B. Einheit oder Währung). */
@Composable
fun RdNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    suffix: String? = null,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // The suffix becomes the trailing slot only when it is non-null; otherwise null is passed and
    // no trailing gap appears. The text uses the mono style with TextAlign.End and the CenterEnd
    // decoration box, so digits line up at the right edge. KeyboardType.Number only hints the
    // on-screen keyboard, and the value itself is not filtered here.
    RdFieldChrome(
        modifier = modifier,
        enabled = enabled,
        trailing = suffix?.let { s ->
            @Composable {
                // The suffix is drawn in the muted caption style, with 4dp of start padding on top
                // of the frame's 8dp spacing.
                BasicText(s, style = typography.caption.copy(color = colors.muted), modifier = Modifier.padding(start = 4.dp))
            }
        },
    ) { field ->
        BasicTextField(
            value = value, onValueChange = onValueChange,
            enabled = enabled, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            keyboardActions = KeyboardActions.Default,
            textStyle = typography.mono.copy(
                color = if (enabled) colors.ink else colors.ink.copy(alpha = 0.5f),
                textAlign = TextAlign.End
            ),
            cursorBrush = SolidColor(colors.ink),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterEnd) { inner() }
            },
            modifier = field
        )
    }
}

/** Betragsfeld: ein [RdNumberField] mit dem Währungssymbol als Suffix. */
@Composable
fun RdMoneyField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    currencySymbol: String? = "\u20ac",
) {
    // Arguments are passed by position, so currencySymbol lands in RdNumberField's suffix
    // parameter; passing null yields a number field with no suffix.
    RdNumberField(value, onValueChange, modifier, enabled, currencySymbol)
}

/**
 * Datums-Eingabe in deutscher Schreibweise (TT.MM.JJJJ) mit Button für den
 * Datumswähler. Ein im Wähler gewähltes Datum wird als formatierter String an
 * [onValueChange] übergeben.
 */
@Composable
fun RdDateField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Wird zusätzlich beim Klick auf den Wähler-Button aufgerufen. null (Standard) = nichts. */
    onPickerClick: (() -> Unit)? = null,
    /**
     * Fehlertext unter dem Feld aus dem Host. null = eigene Formatprüfung, die erst
     * nach Berühren angezeigt wird; gesetzt → der Text wird sofort angezeigt.
     */
    errorText: String? = null,
    /** Pflichtfeld: eine leere Eingabe gilt nach Berühren als Fehler. */
    required: Boolean = false,
    label: String? = "Datum",
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // Eigene Fehler werden erst angezeigt, nachdem das Feld berührt wurde.
    var touched by remember { mutableStateOf(false) }
    // focusSeen records that the field has held focus at least once. touched is set only on a
    // later loss of focus, so the unfocused state reported when the field is first composed does
    // not mark a fresh field as touched.
    var focusSeen by remember { mutableStateOf(false) }
    // pickerOpen decides whether DatePickerPopup is composed. The button sets it, and both picking
    // a date and dismissing the popup clear it.
    var pickerOpen by remember { mutableStateOf(false) }
    // formatError is recomputed from value on every composition. Blank text yields the entry
    // prompt only for a required field that has been touched, and otherwise null. Any non-blank
    // text for which GermanDate.parse returns null yields the invalid-date message.
    val formatError = when {
        // isBlank also treats whitespace-only text as empty, although typed input passes through
        // formatGermanDateInput, which keeps only digits and dots.
        value.isBlank() -> if (required && touched) "Bitte ein Datum eingeben (TT.MM.JJJJ)" else null
        GermanDate.parse(value) == null -> "Kein gültiges Datum (TT.MM.JJJJ)"
        else -> null
    }
    // A host errorText wins and is shown at once, even before the field is touched; otherwise the
    // field's own check shows only after touch. Example: an untouched field with an invalid value
    // and a null errorText gets a null message and no red border.
    val message = errorText ?: if (touched) formatError else null
    // Typed text passes through formatGermanDateInput before it reaches onValueChange, while the
    // picker path below uses GermanDate.format. The Column stacks the frame, the optional popup
    // and the error line, so the error text sits directly below the field.
    Column(modifier = modifier) {
        // Setting error to message != null ties the red 1.5dp border to exactly the cases in which
        // the text below is shown. The picker button calls onPickerClick first and then opens the
        // popup. A disabled field also disables the Surface, so the picker cannot be opened.
        RdFieldChrome(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            error = message != null,
            trailing = {
                Box {
                    // Button mit sichtbarer Fläche, der den Datumswähler öffnet.
                    androidx.compose.material3.Surface(
                        color = colors.subtle,
                        contentColor = colors.accent,
                        shape = LocalRdShapes.current.controlSmall,
                        enabled = enabled,
                        onClick = {
                            onPickerClick?.invoke()
                            pickerOpen = true
                        },
                        modifier = Modifier.padding(start = 6.dp),
                    ) {
                        // The row holds only the 16dp icon; its padding makes the button 12dp
                        // wider and 4dp taller than the icon.
                        Row(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // The icon reuses label as its contentDescription, while the text
                            // field's description falls back to "Datum" when label is null.
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Filled.CalendarMonth,
                                contentDescription = label,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            },
        ) { field ->
            BasicTextField(
                value = value,
                onValueChange = { raw -> onValueChange(formatGermanDateInput(raw)) },
                singleLine = true,
                textStyle = typography.body.copy(color = colors.ink),
                enabled = enabled,
                cursorBrush = SolidColor(colors.accent),
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = field
                    .fillMaxWidth()
                    .semantics { contentDescription = label ?: "Datum" }
                    .onFocusChanged { if (it.hasFocus) focusSeen = true else if (focusSeen) touched = true },
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The inner Box fills the width, so the editable area spans everything
                        // between the frame's start padding and the picker button.
                        Box(Modifier.fillMaxWidth()) { inner() }
                    }
                },
            )
        }

        // The popup belongs to the composition only while pickerOpen is true, so closing it
        // removes it rather than hiding it.
        if (pickerOpen) {
            // Der aktuelle Text wird einmal geparst; der Wähler erhält das Datum
            // (oder null) zur Vorbelegung.
            val date = GermanDate.parse(value)
            // onPick passes the formatted date to onValueChange, closes the popup and sets
            // touched. onDismiss only closes the popup, so cancelling the picker never marks the
            // field as touched.
            DatePickerPopup(
                selected = date,
                onPick = { picked ->
                    // Normalisierung auf das Eingabeschema.
                    onValueChange(GermanDate.format(picked))
                    pickerOpen = false
                    touched = true // Wahl aus dem Wähler darf sofort Fehler zeigen
                },
                onDismiss = { pickerOpen = false },
            )
        }
        // The error line is composed only when message is non-null, so the field grows by one line
        // of text while an error is shown.
        if (message != null) {
            // Fehlertext unter dem Feld.
            BasicText(
                text = message,
                style = typography.small.copy(color = colors.toneRedFg),
                modifier = Modifier.padding(start = 2.dp, top = 3.dp).semantics {
                    // The error semantics combine the label and the message, for example "Datum:
                    // Kein gültiges Datum (TT.MM.JJJJ)" with the default label, so accessibility
                    // services can name the field that failed.
                    error("${label ?: "Datum"}: $message")
                },
            )
        }
    }
}

// Search input with a leading search icon and an optional keyboard-shortcut hint.
@Composable
fun RdSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    shortcut: String? = null,
    focusRequester: FocusRequester? = null,
) {
    // The frame is 32dp high, 2dp lower than the default 34dp. No enabled flag is passed, so the
    // search field is always enabled and tap-to-focus is always active.
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // The chrome passes in the modifier m for the text field, and a focus requester is chained
    // onto m only when one is given. A null shortcut leaves the trailing slot empty.
    RdFieldChrome(
        modifier = modifier,
        height = 32.dp,
        leading = {
            Icon("search", size = 14.dp, tint = colors.faint)
        },
        trailing = shortcut?.let { hint -> { Kbd(hint) } },
    ) { m ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = typography.body.copy(color = colors.ink),
            cursorBrush = SolidColor(colors.accent),
            modifier = focusRequester?.let { m.focusRequester(it) } ?: m,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // An empty placeholder string shows nothing. Otherwise the placeholder appears
                    // under the text only while value is empty, drawn in textFaint rather than in
                    // the muted color that RdTextField uses.
                    if (placeholder.isNotEmpty() && value.isEmpty()) {
                        BasicText(text = placeholder, style = typography.body.copy(color = colors.textFaint))
                    }
                    inner()
                }
            },
        )
    }
}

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
    val shape = LocalRdShapes.current.control
    // expanded is the only local state here. The trigger row sets it to true, and both dismissing
    // the menu and picking an option set it to false.
    var expanded by remember { mutableStateOf(false) }

    // The trigger row and the menu are siblings in one Box, and that Box takes the caller's
    // modifier.
    Box(modifier = modifier) {
        // A click sets expanded through rdClickable with Role.DropdownList. When dropdownLabel is
        // given, the description reads "label: current choice", for example "Sort: Name";
        // otherwise null is passed.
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
            // The trigger shows label(selected) whether or not selected appears in options,
            // because the code never checks it against the list.
            BasicText(text = label(selected), style = typography.small.copy(color = colors.ink))
            Icon(name = "expand_more", size = 16.dp, tint = colors.muted)
        }
        RdDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Every option is listed in the given order, including the selected one, and nothing
            // marks the current choice. Picking an option sets expanded to false before onSelect
            // runs.
            options.forEach { option ->
                val optionLabel = label(option)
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
                    // Each label is computed once per option per composition, as optionLabel.
                    BasicText(text = optionLabel, style = typography.small.copy(color = colors.ink))
                }
            }
        }
    }
}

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
    // Only the track color shows the state: accent when checked, borderControl when not.
    val track = if (checked) colors.accent else colors.borderControl
    // A 36 by 21dp box with 2dp of padding leaves a 32 by 17dp inner area. That exactly fits the
    // 17dp thumb's height, so the thumb travels 15dp between start and end. RoundedCornerShape(50)
    // means 50 percent, which gives a pill shape. rdToggleable comes before the padding, so the
    // whole pill is the touch target.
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
        // The thumb is white in every theme.
        Box(
            Modifier
                .size(17.dp)
                .background(Color.White, CircleShape)
        )
    }
}

/**
 * A 17dp checkbox that is filled with ink and shows a white check when checked, and is transparent
 * with a borderControl outline when not. rdToggleable receives the label, Role.Checkbox and the
 * same 4dp shape.
 */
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
        // The check glyph is 13dp, which leaves 2dp on each side inside the 17dp box.
        if (checked) Icon("check", size = 13.dp, tint = Color.White)
    }
}

/**
 * Renders one row per (value, label) pair and marks a row as selected when its value equals value.
 * A value that matches no option selects no row, and duplicate option values would all show as
 * selected.
 */
@Composable
fun RdRadioGroup(
    value: String,
    onChange: (String) -> Unit,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    itemContent: (@Composable (optionValue: String, label: String, selected: Boolean, onSelect: () -> Unit) -> Unit)? = null,
) {
    // contentPadding is applied before selectableGroup, so it pads the whole group outside the
    // rows; selectableGroup marks the rows as one group for accessibility.
    Column(modifier = modifier.padding(contentPadding).selectableGroup()) {
        for ((optionValue, label) in options) {
            val selected = value == optionValue
            // select captures this iteration's optionValue, so each row reports its own value to
            // onChange.
            val select = { onChange(optionValue) }
            // A custom row gets no selectable modifier here, so the caller must attach onSelect
            // itself; the default row below wires it through rdClickable.
            if (itemContent != null) {
                itemContent(optionValue, label, selected, select)
            } else {
                // The whole row, mark plus label, is one click target with Role.RadioButton and
                // its selected state; 7dp of vertical padding spaces the rows.
                Row(
                    Modifier.rdClickable(select, role = Role.RadioButton, selected = selected).padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RdRadioMark(selected)
                    Spacer(Modifier.width(10.dp))
                    // The label uses a fixed 13.5sp TextStyle instead of the theme typography, but
                    // takes its color from the theme ink.
                    Text(label, style = TextStyle(fontSize = 13.5.sp), color = LocalRdColors.current.ink)
                }
            }
        }
    }
}

/**
 * A 17dp circle outlined in ink when selected and in borderControl when not. A centered 9dp ink
 * dot marks the selection, leaving 4dp of space around it on each side.
 */
@Composable
internal fun RdRadioMark(selected: Boolean, modifier: Modifier = Modifier) {
    val colors = LocalRdColors.current
    Box(
        modifier
            .size(17.dp)
            .clip(CircleShape)
            .border(1.dp, if (selected) colors.ink else colors.borderControl, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(9.dp).clip(CircleShape).background(colors.ink))
    }
}

/**
 * Each get and set pair only reads or writes the value of the MutableState passed in; the state
 * itself stays owned by whoever remembered it.
 */
private fun rdFieldChromeFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun setRdFieldChromeFocused(
    focused: MutableState<Boolean>,
    value: Boolean,
) {
    focused.value = value
}

private fun rdDateFieldTouched(touched: MutableState<Boolean>): Boolean = touched.value

private fun setRdDateFieldTouched(
    touched: MutableState<Boolean>,
    value: Boolean,
) {
    touched.value = value
}

private fun rdDatePickerOpen(pickerOpen: MutableState<Boolean>): Boolean = pickerOpen.value

private fun setRdDatePickerOpen(
    pickerOpen: MutableState<Boolean>,
    value: Boolean,
) {
    pickerOpen.value = value
}

private fun rdDropdownExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setRdDropdownExpanded(
    expanded: MutableState<Boolean>,
    value: Boolean,
) {
    expanded.value = value
}

/** Mirrors the focus of the field chrome into [focused]. */
private fun rdFieldFocusChanged(
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // hasFocus is true when the target or any of its children holds focus, whereas RdFieldChrome
    // itself stores isFocused.
    setRdFieldChromeFocused(focused, focusState.hasFocus)
}

/**
 * The content of [RdTextField]: the placeholder while the value is empty,
 * layered under the text field itself.
 */
@Composable
private fun rdTextFieldContent(
    value: String,
    placeholder: String?,
    typography: RdTypography,
    colors: RdColors,
    singleLine: Boolean,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    visualTransformation: VisualTransformation,
    field: Modifier,
) {
    // The placeholder and the field are stacked top-start in one Box. The placeholder is drawn
    // first, so typed text paints over it, and it is cut to one line with an ellipsis.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (value.isEmpty() && placeholder != null) {
            BasicText(
                text = placeholder,
                style = typography.body.copy(color = colors.textFaint),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                if (singleLine) {
                    // Single-line fields only fill the width; multi-line fields also fill the
                    // height and get rdTabMovesFocus.
                    field.fillMaxWidth()
                } else {
                    field
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .rdTabMovesFocus()
                },
            enabled = enabled,
            singleLine = singleLine,
            textStyle = typography.body.copy(color = colors.ink),
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/** The adornment text of [RdNumberField]. */
@Composable
private fun rdNumberFieldAdornment(
    s: String,
    typography: RdTypography,
    colors: RdColors,
) {
    // The adornment uses the small style, while RdNumberField's inline suffix uses the caption
    // style.
    BasicText(
        text = s,
        style = typography.small.copy(color = colors.muted),
    )
}

/** The content of [RdNumberField]: a right-aligned, single-line decimal input. */
@Composable
private fun rdNumberFieldContent(
    typography: RdTypography,
    colors: RdColors,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    field: Modifier,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Uses the Decimal keyboard and a tabularNums-wrapped style with TextAlign.End, so digits
        // right-align in the field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = field.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            textStyle = tabularNums(typography.body.copy(color = colors.ink, textAlign = TextAlign.End)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/**
 * Builds a description of the form "label: message"; for example, label "Datum" with message
 * "Pflicht" reads "Datum: Pflicht".
 */
private fun Modifier.setDescription(label: String, message: String): Modifier =
  semantics { contentDescription = "$label: $message" }

@Composable
private fun searchIcon(colors: RdColors) {
  // Draws the same search icon as RdSearchField's leading slot, but at 18dp instead of 14dp.
  Icon("search", tint = colors.faint, size = 18.dp)
}

@Composable
private fun searchHint(hint: String) {
  // Wraps Kbd around the hint string, the same call that RdSearchField's trailing slot makes
  // inline.
  Kbd(hint)
}

@Composable
private fun searchFieldContent(
  value: String,
  typography: RdTypography,
  colors: RdColors,
  placeholder: String,
  focusRequester: FocusRequester?,
  onValueChange: (String) -> Unit,
  field: Modifier,
) {
  Box(modifier = Modifier.fillMaxWidth()) {
    // The placeholder is composed whenever value is empty, even when the placeholder itself is an
    // empty string.
    if (value.isEmpty()) {
      BasicText(
        text = placeholder,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = typography.body.copy(color = colors.textFaint),
      )
    }
    // The caller's requester is chained after the frame's requester already present in field, so
    // either of them can move focus into this text field.
    var fieldModifier = field
    if (focusRequester != null) fieldModifier = fieldModifier.focusRequester(focusRequester)
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      singleLine = true,
      textStyle = typography.body.copy(color = colors.ink),
      cursorBrush = SolidColor(colors.accent),
      modifier = fieldModifier.fillMaxWidth(),
    )
  }
}

@Composable
private fun dropdownItemText(
  label: (Any?) -> String,
  option: Any?,
  typography: RdTypography,
  colors: RdColors,
) {
  // Applies label to the option at composition time and draws it in the body style, whereas
  // RdDropdown uses the small style.
  BasicText(label(option), style = typography.body.copy(color = colors.ink))
}

@Composable
private fun ColumnScope.dropdownItems(
  options: List<Any?>,
  onSelect: (Any?) -> Unit,
  label: (Any?) -> String,
  typography: RdTypography,
  colors: RdColors,
  expanded: MutableState<Boolean>,
) {
  // Each option becomes a Material 3 DropdownMenuItem. A click runs onSelect first and then sets
  // expanded to false.
  options.forEach { option ->
    DropdownMenuItem(
      text = { dropdownItemText(label, option, typography, colors) },
      onClick = {
        onSelect(option)
        setRdDropdownExpanded(expanded, false)
      },
    )
  }
}

/**
 * Closes the picker, marks the date field as touched and then passes GermanDate.format(picked)
 * upward; all three states belong to the caller.
 */
private fun onDatePicked(
  picked: LocalDate,
  onValueChange: (String) -> Unit,
  pickerOpen: MutableState<Boolean>,
  touched: MutableState<Boolean>,
) {
  setRdDatePickerOpen(pickerOpen, false)
  setRdDateFieldTouched(touched, true)
  onValueChange(GermanDate.format(picked))
}

/** Tippeingabe eines Datums: nur Ziffern und Punkte, höchstens zehn Zeichen; acht Ziffern werden zu TT.MM.JJJJ. */
internal fun formatGermanDateInput(raw: String): String {
    // Drops every character except digits and dots, then keeps at most the first ten. For example,
    // "12a.03.2024x" becomes "12.03.2024", and "01.01.20245" is cut to "01.01.2024".
    val kept = raw.filter { it.isDigit() || it == '.' }.take(10)
    // Only input of exactly eight digits is reformatted, so "31122023" becomes "31.12.2023". Seven
    // or nine digits, or any text containing a dot, come back unchanged: "3112202" stays "3112202"
    // and "3.1.2023" stays "3.1.2023".
    return if (kept.length == 8 && kept.all(Char::isDigit)) "${kept.take(2)}.${kept.substring(2, 4)}.${kept.substring(4)}" else kept
}
