package de.jalletix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors
import kotlin.time.TimeSource

/*
 * Interaktions-/Ergonomie-Utilities: Fokus-Ring, Hand-Cursor auf anklickbaren Elementen und
 * ein gestrichelter Rand.
 */

/** Standard-Interaction-Source für klickbare Elemente. */
@Composable
fun rememberRdInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }

/**
 * Zeigt den "Hand"-Cursor über anklickbaren (Desktop-)Elementen. Ersetzt
 * keinen Klick — nur die Zeigerform.
 */
fun Modifier.rdHandCursor(): Modifier = pointerHoverIcon(PointerIcon.Hand)

/**
 * Akzent-farbiger Fokus-Ring für klickbare Elemente. Nutzt `accent` + 2 dp-Rand, solange das
 * Element fokussiert ist.
 */
@Composable
fun Modifier.rdFocusRing(
    interactionSource: MutableInteractionSource,
    shape: RoundedCornerShape,
): Modifier {
    // Unlike rdFocusVisibleRing, this ring shows on every focus, including focus from a mouse
    // click.
    val focused by interactionSource.collectIsFocusedAsState()
    val c = LocalRdColors.current
    return if (focused) border(BorderStroke(2.dp, c.accent), shape) else this
}

/** Hover-Zustand (Desktop). */
@Composable
fun rdIsHovered(interactionSource: MutableInteractionSource): Boolean {
    val hovered by interactionSource.collectIsHoveredAsState()
    return hovered
}

/** Gestrichelter Rand (Drop-Zone-Indiz) — Compose kennt kein natives Dashed-Border. */
fun Modifier.rdDashedBorder(color: Color, shape: RoundedCornerShape, strokeWidthDp: Float = 1f): Modifier =
    drawBehind {
        // Converts dp to px, for example 1 dp at density 2 gives a 2 px stroke.
        val stroke = strokeWidthDp * density
        // Only the topStart radius is read, and it is applied to all four corners.
        val cornerPx = shape.topStart.toPx(size, this)
        // The rectangle is inset by half the stroke on each side so the whole line stays inside
        // the bounds. At 2 px stroke that is 1 px offset and 2 px less width and height. Dash and
        // gap lengths (4, 3) are raw pixels and do not scale with density.
        drawRoundRect(
            color = color,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(cornerPx),
            style = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f), 0f),
            ),
        )
    }

/** Standard-Fokus-Form. */
private val DefaultFocusShape: RoundedCornerShape = RoundedCornerShape(8.dp)

/**
 * WCAG-2.4.7 / `focus-visible`: zeigt den akzentfarbenen Fokus-Ring NUR, wenn das Element
 * über die Tastatur fokussiert wurde — nicht, wenn Fokus durch Mausklick entsteht. Compose kennt
 * keinen `:focus-visible`-Pseudo-Selektor; hier wird Mausklick/Tastatur über einen Druck im
 * [PointerEventPass.Initial] und dessen Zeitabstand zu [FocusInteraction.Focus] unterschieden.
 */
@Composable
fun Modifier.rdFocusVisibleRing(
    interactionSource: MutableInteractionSource,
    shape: Shape = DefaultFocusShape,
): Modifier {
    // State is keyed on interactionSource, so passing a different source resets focus tracking and
    // restarts the collector.
    var focused by remember(interactionSource) { mutableStateOf(false) }
    var byPointer by remember(interactionSource) { mutableStateOf(false) }
    var lastPress by remember(interactionSource) { mutableStateOf<TimeSource.Monotonic.ValueTimeMark?>(null) }

    // Ein weniger als 400 ms vor dem Fokus registrierter Klick gilt als Maus-Fokus (byPointer).
    LaunchedEffect(interactionSource) {
        // Only Focus and Unfocus matter here. Press, hover and other interactions on the shared
        // source fall through the when unchanged.
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> {
                    // If a press came within 400 ms, for example 120 ms before focus, the focus
                    // counts as pointer focus and no ring is drawn. A null lastPress (never
                    // pressed) or an older press means keyboard focus, so the ring shows.
                    byPointer = lastPress?.let { it.elapsedNow().inWholeMilliseconds < 400 } ?: false
                    focused = true
                }
                is FocusInteraction.Unfocus -> {
                    focused = false
                    byPointer = false
                }
            }
        }
    }
    val c = LocalRdColors.current
    // Der Klick-Moment ist nicht in der InteractionSource; die Initial-Pass-Geste merkt ihn sich
    // beim ersten Down, also bevor der Fokus gemeldet wird.
    return pointerInput(interactionSource) {
        // The Initial pass sees the press before children like clickable consume it and before
        // focus is requested. requireUnconsumed = false makes every down count, so lastPress is
        // set just ahead of the FocusInteraction.Focus it causes.
        awaitEachGesture { awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial); lastPress = TimeSource.Monotonic.markNow() }
    }
        .then(if (focused && !byPointer) Modifier.border(BorderStroke(2.dp, c.accent), shape) else Modifier)
}

/**
 * Klickbares Element mit Tastaturfokus + Enter/Space (über [clickable] mit gemeinsamer Source):
 * Hand-Cursor, Fokus-Ring, Rolle im Semantics-Baum — plus optional `contentDescription` und `selected`.
 */
@Composable
fun Modifier.rdClickable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    contentDescription: String? = null,
    onClickLabel: String? = null,
    selected: Boolean? = null,
    shape: Shape = DefaultFocusShape,
    interactionSource: MutableInteractionSource? = null,
    handCursor: Boolean = true,
): Modifier {
    // A caller-supplied source takes precedence, so the caller can observe the same press and
    // focus interactions that drive the ring.
    val source = interactionSource ?: rememberRdInteractionSource()
    // The order is cursor, focus ring, optional semantics, then clickable. With indication = null
    // there is no ripple, so the keyboard focus ring is the only visual feedback.
    return this
        .then(if (handCursor && enabled) Modifier.rdHandCursor() else Modifier)
        // WCAG 2.4.7: Fokus-Ring NUR bei Tastatur-Fokus (nicht bei Maus).
        .rdFocusVisibleRing(source, shape)
        .then(
            if (contentDescription != null || selected != null) {
                // The semantics node is added only when a description or selection state is given.
                Modifier.semantics {
                    if (contentDescription != null) this.contentDescription = contentDescription
                    if (selected != null) this.selected = selected
                }
            } else {
                Modifier
            },
        )
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = onClick,
        )
}

/**
 * Checkbox/Radio/Switch —
 * Fokus-Ring, Tastaturbedienung (Space/Enter via `toggleable`) und Hand-Cursor als EINE
 * zusammengesetzte Modifier-Kette. Nicht `clickable`, damit die Semantik des `toggleable`-Modifiers
 * (checked/Rolle) erhalten bleibt.
 */
@Composable
fun Modifier.rdToggleable(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    role: Role,
    label: String?,
    enabled: Boolean = true,
    focusShape: Shape = DefaultFocusShape,
): Modifier {
    // Each call site gets its own remembered source, which is not exposed to the caller.
    val source = rememberRdInteractionSource()
    return this
        .then(if (enabled) Modifier.rdHandCursor() else Modifier)
        // WCAG 2.4.7: Fokus-Ring NUR bei Tastatur-Fokus (nicht bei Maus).
        .rdFocusVisibleRing(source, focusShape)
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
        .toggleable(
            value = checked,
            interactionSource = source,
            indication = null,
            enabled = enabled,
            role = role,
            onValueChange = onCheckedChange,
        )
}

/**
 * Tab-Fokus-Reihenfolge in Textfeldern: Diese Vorschau fängt reines Tab/Shift+Tab ab,
 * konsumiert es und bewegt den Fokus nach vorn/rückwärts — wie in einem normalen Formular.
 */
@Composable
fun Modifier.rdTabMovesFocus(): Modifier {
    val focusManager = LocalFocusManager.current
    return onPreviewKeyEvent { event ->
        if (event.key != Key.Tab || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) {
            false
        } else {
            if (event.type == KeyEventType.KeyDown) {
                // Focus moves only on KeyDown, so one press moves one step. KeyUp is still
                // consumed, so the child never receives any part of a plain Tab.
                focusManager.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
            }
            true // Tab immer konsumieren (auch KeyUp).
        }
    }
}
