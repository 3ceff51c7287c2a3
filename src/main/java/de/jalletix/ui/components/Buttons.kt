/*
 * Four composable buttons built the same way: each reads colors, shapes and typography from the
 * theme's composition locals, creates one interaction source whose hover state picks the fill, and
 * chains a modifier of size, fill, border and rdClickable before laying out an icon and text. The
 * three text buttons place content in a Row spaced 6dp apart and centered, while RdIconButton uses
 * a Box that can also draw a notification dot. Hover is read during composition from the same
 * interaction source handed to rdClickable, so each button depends on passing that one instance to
 * both.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Primary button: solid ink fill.
 */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    shortcut: String? = null,
    enabled: Boolean = true,
    size: RdButtonSize = RdButtonSize.Regular,
) {
    val colors = LocalRdColors.current
    val shapes = LocalRdShapes.current
    val typography = LocalRdTypography.current
    // This instance is passed to rdClickable below, and hovered is read from it, so hover tracking
    // depends on both using the same source.
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)
    // Regular gives 34dp and the control shape; any other size gives 30dp and the smaller control
    // shape.
    val height = if (size == RdButtonSize.Regular) 34.dp else 30.dp
    val shape = if (size == RdButtonSize.Regular) shapes.control else shapes.controlSmall
    // Background varies by state: faded when disabled, slightly faded when hovered
    val bg = if (!enabled) colors.ink.copy(alpha = 0.35f) else
        if (hovered) colors.ink.copy(alpha = 0.88f) else colors.ink
    // Fill and rdClickable come before padding, so the background and click area span the full
    // width and height while padding only insets the content. Padding is 12dp with an icon and
    // 14dp without.
    val base = modifier
        .height(height)
        .background(bg, shape)
        .rdClickable(interactionSource = interactionSource, shape = shape, enabled = enabled, onClick = onClick)
        .padding(
            horizontal = if (icon != null) 12.dp else 14.dp,
            vertical = 0.dp,
        )

    // With spacedBy centered, content stays centered with 6dp gaps when the Row is wider than its
    // children.
    androidx.compose.foundation.layout.Row(
        modifier = base,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            6.dp,
            androidx.compose.ui.Alignment.CenterHorizontally,
        ),
    ) {
        if (icon != null) {
            // White is used for the icon and text because they sit on the solid ink fill.
            Icon(name = icon, size = 17.dp, tint = Color.White)
        }
        BasicText(
            text = label,
            style = typography.body.copy(color = Color.White, fontWeight = FontWeight.Medium),
            softWrap = false,
            maxLines = 1,
        )
        // The shortcut hint is drawn at 60% opacity with a 2dp lead, so it reads weaker than the
        // label.
        if (shortcut != null) {
            BasicText(
                text = shortcut,
                modifier = Modifier.alpha(0.6f).padding(start = 2.dp),
                style = typography.monoSmall.copy(color = Color.White),
            )
        }
    }
}

/**
 * Secondary button: surface fill, 1dp border-control, dimmed when disabled.
 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    shortcut: String? = null,
    enabled: Boolean = true,
    size: RdButtonSize = RdButtonSize.Regular,
) {
    val colors = LocalRdColors.current
    val shapes = LocalRdShapes.current
    val typography = LocalRdTypography.current
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)
    val height = if (size == RdButtonSize.Regular) 34.dp else 30.dp
    val shape = if (size == RdButtonSize.Regular) shapes.control else shapes.controlSmall
    // Hover changes the fill only while enabled, so a disabled button keeps the surface color
    // under the pointer.
    val bg = if (hovered && enabled) colors.hoverRow else colors.surface

    // Alpha comes first in the chain, so 0.5 dims fill, border, icon and text together when
    // disabled. PrimaryButton instead fades only its fill.
    val base = modifier
        .alpha(if (enabled) 1f else 0.5f)
        .height(height)
        .background(bg, shape)
        .border(BorderStroke(1.dp, colors.borderControl), shape)
        .rdClickable(interactionSource = interactionSource, shape = shape, enabled = enabled, onClick = onClick)
        .padding(
            horizontal = if (icon != null) 12.dp else 14.dp,
            vertical = 0.dp,
        )

    androidx.compose.foundation.layout.Row(
        modifier = base,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            6.dp,
            androidx.compose.ui.Alignment.CenterHorizontally,
        ),
    ) {
        if (icon != null) {
            Icon(name = icon, size = 17.dp, tint = colors.text2)
        }
        BasicText(
            text = label,
            style = typography.body.copy(color = colors.ink),
            softWrap = false,
            maxLines = 1,
        )
        if (shortcut != null) {
            // Unlike PrimaryButton, the shortcut uses the textFaint color rather than an alpha
            // modifier.
            BasicText(
                text = shortcut,
                modifier = Modifier.padding(start = 2.dp),
                style = typography.monoSmall.copy(color = colors.textFaint),
            )
        }
    }
}

/**
 * Dashed button: transparent fill, dashed border-dashed, text-2 label.
 */
@Composable
fun DashedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String = "add",
) {
    val colors = LocalRdColors.current
    val shapes = LocalRdShapes.current
    val typography = LocalRdTypography.current
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)

    // Height is fixed at 30dp with the small shape. The fill is transparent unless hovered,
    // leaving the dashed border as the only visible outline at rest.
    val base = modifier
        .height(30.dp)
        .background(if (hovered) colors.hoverRow else Color.Transparent, shapes.controlSmall)
        .rdDashedBorder(
            color = colors.borderDashed,
            shape = shapes.controlSmall,
        )
        .rdClickable(interactionSource = interactionSource, shape = shapes.controlSmall, onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 0.dp)

    androidx.compose.foundation.layout.Row(
        modifier = base,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            6.dp,
            androidx.compose.ui.Alignment.CenterHorizontally,
        ),
    ) {
        // The icon is always drawn, defaulting to "add" when the caller gives none.
        Icon(name = icon, size = 16.dp, tint = colors.text2)
        BasicText(
            text = text,
            style = typography.small.copy(color = colors.text2),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Square icon button, 32dp by default. Requires a non-blank German contentDescription for a11y.
 */
@Composable
fun RdIconButton(
    icon: String,
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    iconSize: Dp = 18.dp,
    bordered: Boolean = true,
    badge: Boolean = false,
) {
    // A blank description such as "" or "   " makes require throw IllegalArgumentException during
    // composition instead of rendering.
    require(contentDescription.isNotBlank()) {
        "RdIconButton needs a German contentDescription"
    }
    val colors = LocalRdColors.current
    val shapes = LocalRdShapes.current
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)

    // The border is added through then only when bordered is true. rdClickable gets the
    // contentDescription here, and no enabled flag is passed.
    val base = modifier
        .size(size)
        .background(if (hovered) colors.hoverRow else colors.surface, shapes.control)
        .then(if (bordered) Modifier.border(BorderStroke(1.dp, colors.borderControl), shapes.control) else Modifier)
        .rdClickable(
            interactionSource = interactionSource,
            shape = shapes.control,
            contentDescription = contentDescription,
            onClick = onClick,
        )

    androidx.compose.foundation.layout.Box(
        modifier = base,
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Both the icon size and the button size come from parameters: by default an 18dp icon is
        // centered in a 32dp square.
        Icon(name = icon, size = iconSize, tint = colors.ink)
        if (badge) {
            // The badge is declared after the icon, so it draws on top. It is a 6dp circle
            // (RoundedCornerShape(50) rounds by 50 percent) aligned to the top-end corner and
            // inset 6dp from the top and 7dp from the end.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.TopEnd)
                    .padding(top = 6.dp, end = 7.dp)
                    .size(6.dp)
                    .background(colors.notificationDot, androidx.compose.foundation.shape.RoundedCornerShape(50)),
            )
        }
    }
}
