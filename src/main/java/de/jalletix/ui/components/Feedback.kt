/*
 * Compose building blocks for feedback states: an empty-state placeholder, a bordered message
 * banner, a thin progress bar, a percent confidence meter and a rotating spinner. Each reads
 * colours, and most also read text styles, from the LocalRdColors and LocalRdTypography
 * composition locals, so they follow whatever theme encloses the call. Banner resolves its variant
 * into a private BannerStyle before laying out, and ConfidenceBar reuses ProgressBar by turning a
 * percentage into a fraction and a tone colour. Only Spinner keeps state, and that is its
 * animation transition.
 */
package de.jalletix.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Leerzustand: Icon-Kachel, Titel (und optional Untertitel/Aktion) zentriert.
 */
@Composable
public fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    icon: String = "inbox",
    action: (@Composable () -> Unit)? = null,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer box fixes the icon row at 56 dp and centres the tile inside it, so the title's
        // position does not depend on the icon's own size.
        Box(
            modifier = Modifier
                .height(56.dp)
                .padding(bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The tile is the 26 dp icon plus 14 dp padding on every side, with a 14 dp rounded
            // background in the subtle colour.
            Box(
                modifier = Modifier
                    .background(colors.subtle, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Icon(
                    name = icon,
                    size = 26.dp,
                    tint = colors.faint,
                )
            }
        }
        // The full-width box centres the title; TextAlign.Center only centres lines once the text
        // wraps.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            BasicText(
                text = title,
                style = typography.sectionTitle.copy(color = colors.ink, textAlign = TextAlign.Center),
            )
        }
        // When body is null, no child is emitted, so spacedBy adds no gap for it. The same
        // applies to action below.
        if (body != null) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The 32 dp side padding keeps the body narrower than the title.
                BasicText(
                    text = body,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    style = typography.small.copy(color = colors.muted, textAlign = TextAlign.Center),
                )
            }
        }
        // The extra 6 dp top padding adds to the column's 10 dp spacing, so the action sits 16 dp
        // below the text above it.
        if (action != null) {
            Box(modifier = Modifier.padding(top = 6.dp)) { action() }
        }
    }
}

/**
 * Banner mit Rand in Variantenfarbe, optionalem (fett ausgezeichnetem) Titel
 * sowie Fliesstext.
 */
@Composable
public fun Banner(
    message: String,
    variant: RdBannerVariant,
    modifier: Modifier = Modifier,
    title: String? = null,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current

    // Used as an expression, this when must cover every RdBannerVariant, so adding a variant
    // requires a new branch here.
    val style = when (variant) {
        RdBannerVariant.Warning -> BannerStyle(
            bg = colors.bannerWarnBg,
            border = colors.bannerWarnBorder,
            fg = colors.bannerWarnText,
            icon = "warning",
        )
        RdBannerVariant.Success -> BannerStyle(
            bg = colors.bannerSuccessBg,
            border = colors.bannerSuccessBorder,
            fg = colors.bannerSuccessText,
            icon = "check_circle",
        )
        // Error takes its border and text from the same toneRedFg colour, while the other variants
        // use a separate border colour.
        RdBannerVariant.Error -> BannerStyle(
            bg = colors.toneRedBg,
            border = colors.toneRedFg,
            fg = colors.toneRedFg,
            icon = "error",
        )
        RdBannerVariant.Info -> BannerStyle(
            bg = colors.subtle,
            border = colors.borderDivider,
            fg = colors.text2,
            icon = "info",
        )
    }

    // Background and border share the same 10 dp corner shape, so the border follows the filled
    // area's rounded edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(style.bg, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, style.border), RoundedCornerShape(10.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            name = style.icon,
            size = 20.dp,
            tint = style.fg,
            filled = true,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With no title, only the message is emitted and spacedBy adds no 2 dp gap above it.
            if (title != null) {
                BasicText(
                    text = title,
                    style = typography.body.copy(color = style.fg, fontWeight = FontWeight.SemiBold),
                )
            }
            BasicText(
                text = message,
                style = typography.small.copy(color = style.fg),
            )
        }
    }
}

/**
 * Hilfswerte einer [Banner]-Variante.
 */
private data class BannerStyle(
    val bg: Color,
    val border: Color,
    val fg: Color,
    val icon: String,
)

/**
 * Schlanker Fortschrittsbalken.
 */
@Composable
public fun ProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
    color: Color = LocalRdColors.current.accent,
) {
    val colors = LocalRdColors.current
    /**
     * The track gets its width only from the caller's modifier or from incoming constraints,
     * because no width is set here.
     */
    Box(
        modifier = modifier
            .height(8.dp)
            .background(colors.progressTrack, RoundedCornerShape(4.dp)),
    ) {
        // The fill is sized as a share of the track's available width after clamping; for example,
        // 1.3 draws a full bar and -0.2 draws an empty one.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(8.dp)
                .background(color, RoundedCornerShape(4.dp)),
        )
    }
}

/**
 * Kompakter Sicherheitsmesser mit Beschriftung in Prozent.
 */
@Composable
public fun ConfidenceBar(confidencePercent: Int, modifier: Modifier = Modifier) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current

    // Thresholds are checked from the top down: 85 gives okIcon, 65 gives warnIcon and 30 falls
    // through to text3.
    val tone = when {
        confidencePercent >= 80 -> colors.okIcon
        confidencePercent >= 50 -> colors.warnIcon
        else -> colors.text3
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the bar whatever width the label leaves, and a value such as 120 becomes a
        // fraction of 1.2, which ProgressBar clamps to full while the label still reads 120 %.
        ProgressBar(
            fraction = confidencePercent / 100f,
            modifier = Modifier.weight(1f),
            color = tone,
        )
        BasicText(
            text = "$confidencePercent %",
            style = typography.mono.copy(color = tone),
        )
    }
}

/**
 * Rotierender Arbeits-Spinner als Bogen.
 */
@Composable
public fun Spinner(
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    color: Color = LocalRdColors.current.accent,
) {
    val track = LocalRdColors.current.progressTrack
    // Each Spinner call keeps its own transition across recompositions, so the angle keeps running
    // instead of restarting on every recomposition.
    val transition = rememberInfiniteTransition(label = "spinner")
    // With linear easing the arc turns at a steady 360 degrees per 900 ms, and because 360 and 0
    // are the same direction, jumping back to the start on each repeat shows no visible step.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
        ),
        label = "spinner-angle",
    )

    Canvas(modifier = modifier.size(size)) {
        // Here this.size is the canvas size in pixels, not the Dp parameter it shadows; the stroke
        // width is one eighth of the smaller side, for example 2.25 dp for the default 18 dp.
        val stroke = Stroke(width = this.size.minDimension / 8f, cap = StrokeCap.Round)
        // A stroke is centred on its path, so the arc is inset by half the stroke width and shrunk
        // by the full stroke width to keep it inside the canvas.
        val inset = stroke.width / 2f
        val arcSize = Size(
            this.size.width - stroke.width,
            this.size.height - stroke.width,
        )
        // The full track circle is drawn first so that the 100 degree moving arc is painted over
        // it; drawArc counts angles clockwise from the three o'clock position.
        val topLeft = Offset(inset, inset)

        // Rest-Spur
        drawArc(
            color = track,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = stroke,
        )
        // Bewegter Bogen
        drawArc(
            color = color,
            startAngle = angle,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = stroke,
        )
    }
}
