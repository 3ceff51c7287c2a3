/*
 * Shows the current language as a flag and code on a small button, and opens a scrollable popup
 * listing every Language entry when the button is clicked. Picking a row calls prefs.setLanguage
 * and closes the popup. The button and its checkmark read the language back from the preferences
 * flow, so the new selection shows only after that flow emits. Flags are drawn on a Canvas, with
 * three-band stripes for most languages and a separate routine for EN.
 */
package de.jalletix.app.i18n

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.Language
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

import org.koin.compose.koinInject

@Composable
fun LanguageDropdown(modifier: Modifier = Modifier) {
    // AppPreferences comes from the Koin container, so this composable needs Koin to be set up
    // above it.
    val prefs = koinInject<AppPreferences>()
    // Collecting the flow makes the composable recompose whenever the stored language code
    // changes, including changes made somewhere else in the app.
    val langCode by prefs.language.collectAsState()
    val current = Language.fromCode(langCode)
    // Whether the popup is open is local, remembered state. The trigger toggles it, and both
    // onDismissRequest and a row click set it to false.
    var open by remember { mutableStateOf(false) }
    val t: RdTypography = RdTheme.typography
    val src = rememberRdInteractionSource()
    // The hover state of the trigger only darkens its border color; it changes nothing else.
    val hovered = rdIsHovered(src)

    Box(modifier) {
        // Trigger: flag + code + chevron
        Row(
            Modifier.height(30.dp).clip(RoundedCornerShape(8.dp))
                .background(Color.White, RoundedCornerShape(8.dp))
                .border(BorderStroke(1.dp, if (hovered) Color(0xFFCFCFCB) else Color(0xFFE6E6E3)), RoundedCornerShape(8.dp))
                .rdClickable(onClick = { open = !open }, interactionSource = src, onClickLabel = current.label)
                .padding(start = 9.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trigger uses the same Flag drawing as the popup rows, so the two always match.
            Flag(current)
            BasicText(current.code, style = t.mono.copy(color = Color(0xFF3A3A37), fontSize = 11.5.sp))
            Icon("expand_more", Modifier, 16.dp, Color(0xFF767671))
        }

        // The Popup is only in the composition while open is true. Closing it removes it and its
        // scroll state.
        if (open) {
            // IntOffset is in pixels, not dp. TopEnd lines up the popup's right edge with the
            // trigger's right edge. With focusable set to true, taps outside the popup or the back
            // action go to onDismissRequest.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, 36),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The width is fixed at 220 dp and the height is capped at 520 dp. verticalScroll
                // lets the list scroll once all entries together are taller than that cap.
                Column(
                    Modifier.width(220.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState())
                        .shadow(12.dp, RoundedCornerShape(10.dp))
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .border(BorderStroke(1.dp, Color(0x14000000)), RoundedCornerShape(10.dp))
                        .padding(4.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Each entry calls rememberRdInteractionSource at its own position in the
                    // loop. Because the entry order is fixed, each row keeps its own hover source
                    // across recompositions.
                    Language.entries.forEach { lang ->
                        val selected = lang == current
                        val rowSrc = rememberRdInteractionSource()
                        val rowHover = rdIsHovered(rowSrc)
                        // Hover is checked first, so a hovered row that is also selected shows the
                        // hover shade, not the selected shade.
                        val bg = when {
                            rowHover -> Color(0xFFF0F0ED)
                            selected -> Color(0xFFF6F6F4)
                            else -> Color.Transparent
                        }
                        // The click stores the code first and then closes the popup. The row's
                        // selected state updates only once the preferences flow emits the new
                        // code.
                        Row(
                            Modifier.height(32.dp).clip(RoundedCornerShape(7.dp)).background(bg, RoundedCornerShape(7.dp))
                                .rdClickable(onClick = { prefs.setLanguage(lang.code); open = false }, interactionSource = rowSrc, selected = selected)
                                .padding(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Flag(lang)
                            BasicText(lang.label, Modifier.weight(1f), style = t.body.copy(color = Color(0xFF141414), fontSize = 13.sp))
                            // Rows that are not selected get a 16 dp spacer in place of the check
                            // icon. This gives the weighted label the same width in every row.
                            if (selected) Icon("check", Modifier, 16.dp, Color(0xFF141414)) else Spacer(Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/** A small flag thumbnail drawn with Canvas for every supported language. */
@Composable
fun Flag(language: Language) {
    // The flag is 18 by 12 dp with corners clipped to 2 dp. The flag code below draws in pixels
    // taken from the DrawScope size.
    Canvas(Modifier.size(width = 18.dp, height = 12.dp).clip(RoundedCornerShape(2.dp))
        .border(BorderStroke(0.5.dp, Color(0x26000000)), RoundedCornerShape(2.dp))) {
        when (language) {
            Language.DE -> tricolor(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00))
            Language.EN -> unionJack()
            Language.FR -> tricolor(Color(0xFF0055A4), Color.White, Color(0xFFEF4135), vertical = true)
            Language.ES -> tricolor(Color(0xFFAA151B), Color(0xFFF1BF00), Color(0xFFAA151B))
            Language.IT -> tricolor(Color(0xFF009246), Color.White, Color(0xFFCE2B37), vertical = true)
            Language.PT -> tricolor(Color(0xFF046A38), Color(0xFFDA291C), Color(0xFFFFD700), vertical = true)
            Language.NL -> tricolor(Color(0xFFAE1C28), Color.White, Color(0xFF21468B))
            // Only two colors are passed here, so c falls back to Transparent. The bottom third is
            // filled with a transparent color, which leaves whatever is behind the canvas visible
            // there.
            Language.PL -> tricolor(Color.White, Color(0xFFDC143C))
            Language.RU -> tricolor(Color.White, Color(0xFF0039A6), Color(0xFFD52B1E))
            // The same red is passed for a and b, so the top two thirds are red and the bottom
            // third is white.
            Language.TR -> tricolor(Color(0xFFE30A17), Color(0xFFE30A17), Color.White)
            Language.ZH -> tricolor(Color(0xFFDE2910), Color(0xFFFFDE00), Color(0xFFDE2910))
            Language.JA -> tricolor(Color.White, Color(0xFFBC002D), Color.White)
            Language.KO -> tricolor(Color.White, Color(0xFFCD2E3A), Color(0xFF0F64CD))
            Language.AR -> tricolor(Color.Black, Color.White, Color(0xFF007A3D))
            Language.HI -> tricolor(Color(0xFFFF9933), Color.White, Color(0xFF138808))
            Language.SV -> tricolor(Color(0xFF006AA7), Color(0xFFFECC00), Color(0xFF006AA7))
            Language.DA -> tricolor(Color(0xFFC8102E), Color.White, Color(0xFFC8102E))
            Language.NO -> tricolor(Color(0xFFBA0C2F), Color.White, Color(0xFF00205B))
            Language.FI -> tricolor(Color.White, Color(0xFF003580), Color.White)
            Language.CS -> tricolor(Color.White, Color(0xFFD7141A), Color(0xFF11457E))
        }
    }
}

/**
 * The canvas is split into three equal bands along one axis. The last band takes whatever is left,
 * size minus two bands, so float rounding leaves no gap. For example, a width of 47 px gives w =
 * 15.667, and the third band is 47 − 31.333 = 15.667 px.
 */
private fun DrawScope.tricolor(a: Color, b: Color, c: Color = Color.Transparent, vertical: Boolean = false) {
    if (vertical) {
        val w = size.width / 3f
        drawRect(a, Offset(0f, 0f), Size(w, size.height))
        drawRect(b, Offset(w, 0f), Size(w, size.height))
        drawRect(c, Offset(w * 2f, 0f), Size(size.width - w * 2f, size.height))
    } else {
        val h = size.height / 3f
        drawRect(a, Offset(0f, 0f), Size(size.width, h))
        drawRect(b, Offset(0f, h), Size(size.width, h))
        drawRect(c, Offset(0f, h * 2f), Size(size.width, size.height - h * 2f))
    }
}

/**
 * Every stroke and bar width is a fraction of the height h, so the drawing scales with the canvas.
 * Layers are drawn in order: blue field, diagonals, then the cross, so the cross covers the
 * diagonals where they meet.
 */
private fun DrawScope.unionJack() {
    val w = size.width; val h = size.height
    drawRect(Color(0xFF012169))
    // diagonal St Andrew's + St Patrick's bands (simplified crosses)
    clipRect(0f, 0f, w, h) {
        // The white diagonal strokes are 0.20h wide. The red strokes drawn next are 0.07h wide and
        // sit centered on them.
        drawLine(Color.White, Offset(0f, 0f), Offset(w, h), h * 0.20f)
        drawLine(Color.White, Offset(w, 0f), Offset(0f, h), h * 0.20f)
        drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), h * 0.07f)
        drawLine(Color(0xFFC8102E), Offset(w, 0f), Offset(0f, h), h * 0.07f)
    }
    // St George cross
    drawRect(Color.White, Offset(w / 2f - h * 0.17f, 0f), Size(h * 0.34f, h))
    // The white horizontal bar is 0.34h tall and centered on h/2.
    drawRect(Color.White, Offset(0f, h / 2f - h * 0.17f), Size(w, h * 0.34f))
    // The red bar is 0.20h wide inside the 0.34h white bar, which leaves a white border of (0.34 −
    // 0.20) / 2 = 0.07h on each side.
    drawRect(Color(0xFFC8102E), Offset(w / 2f - h * 0.10f, 0f), Size(h * 0.20f, h))
    drawRect(Color(0xFFC8102E), Offset(0f, h / 2f - h * 0.10f), Size(w, h * 0.20f))
    Path()
}
