package de.jalletix.app.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.sales.PdfPreviewDialog
import de.jalletix.app.util.EnlargeButton
import de.jalletix.pdf.PdfTemplate
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/** Markenfarben-Schnellwahl. */
private val BRAND_COLORS = listOf(
    "#2B2B2B" to "Anthrazit",
    "#1F3A5F" to "Marineblau",
    "#2148C0" to "Königsblau",
    "#0F766E" to "Petrol",
    "#1E6B3A" to "Waldgrün",
    "#7A1F2B" to "Bordeaux",
    "#C0261C" to "Signalrot",
    "#C2571A" to "Orange",
    "#A87C2A" to "Ocker",
    "#6D28D9" to "Violett",
)

/**
 * Vorlagen-Galerie statt eines Selects: jede [PdfTemplate] als Miniatur (erzeugt vom
 * [PdfTemplateGalleryViewModel]) plus Name und Kurzbeschreibung. Ein Klick wählt die
 * Vorlage, der Vergrößern-Knopf öffnet sie in der PDF-Vorschau.
 *
 * Ändert sich [accent] gegenüber der zuletzt gesehenen Farbe, werden die Miniaturen
 * per [PdfTemplateGalleryViewModel.refresh] neu erzeugt.
 */
@Composable
fun PdfTemplateGallery(selected: String, onSelect: (String) -> Unit, accent: String? = null) {
    val vm = koinViewModel<PdfTemplateGalleryViewModel>()
    // Initialised with the first accent, so the effect's first run sees no change and skips
    // refresh. Because remember has no key, the value then follows only the updates made inside
    // the effect.
    var lastAccent by remember { mutableStateOf(accent) }
    // Keyed on accent, the effect restarts on every accent change. The inequality check keeps the
    // initial launch from regenerating thumbnails that were already produced for this colour.
    LaunchedEffect(accent) {
        if (accent != lastAccent) {
            lastAccent = accent
            vm.refresh()
        }
    }
    // Thumbnails are looked up per template below, so each card recomposes from this map as the
    // view model publishes entries.
    val thumbs by vm.thumbs.collectAsState()
    val enlarged by vm.enlarged.collectAsState()
    // The pair holds the template and its PDF bytes. The dialog stays composed while the value is
    // non-null, and dismissing it calls closeEnlarged.
    enlarged?.let { (t, bytes) ->
        PdfPreviewDialog(bytes = bytes, onDismiss = { vm.closeEnlarged() }, title = "Vorlage ${t.displayName}")
    }
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Selection is matched against the enum constant's name, which is also what onSelect
        // reports. A selected string that matches no entry leaves every card unselected.
        PdfTemplate.entries.forEach { t ->
            val isSelected = t.name == selected
            val shape = RoundedCornerShape(10.dp)
            Column(
                modifier = Modifier.width(168.dp).rdClickable(onClick = { onSelect(t.name) }, contentDescription = t.displayName, selected = isSelected, shape = shape),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The ratio 210/297 gives a portrait A4 shape, so the 168 dp wide card gets a
                // preview about 237.6 dp tall. The padding is 6 dp with the 2 dp border and 7 dp
                // with the 1 dp border, so border plus padding is 8 dp in both states.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(210f / 297f)
                        .background(colors.subtle, shape)
                        .border(if (isSelected) BorderStroke(2.dp, colors.accent) else BorderStroke(1.dp, colors.borderCard), shape)
                        .padding(if (isSelected) 6.dp else 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When a template has no entry yet, its card shows the ellipsis placeholder
                    // instead of an image.
                    val img = thumbs[t]
                    if (img != null) {
                        // Weißer Hintergrund, damit die Miniatur wie eine echte PDF-Seite wirkt.
                        Image(
                            bitmap = img,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().background(Color.White),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        BasicText(text = "…", style = typography.small.copy(color = colors.muted))
                    }
                    // The check badge sits at the top-left corner so it does not collide with the
                    // enlarge button at the top-right.
                    if (isSelected) {
                        Box(
                            modifier = Modifier.align(Alignment.TopStart)
                                .background(colors.accent, RoundedCornerShape(50))
                                .padding(3.dp),
                        ) { Icon("check", size = 14.dp, tint = Color.White) }
                    }
                    // This opens the template in the preview dialog through the view model's
                    // enlarged state, separately from the card's own click, which selects.
                    EnlargeButton(onClick = { vm.enlarge(t) }, modifier = Modifier.align(Alignment.TopEnd))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicText(text = t.displayName, style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                }
                BasicText(text = t.description, style = typography.caption.copy(color = colors.muted))
            }
        }
    }
}

/**
 * Markenfarbe-Wahl: eine Reihe Farbfelder aus [BRAND_COLORS] als Schnellwahl plus freie
 * Hex-Eingabe. "Vorlagenfarbe" setzt auf keine eigene Farbe (null) zurück, ein Farbfeld
 * wird direkt übernommen, die Hex-Eingabe erst per "Übernehmen".
 */
@Composable
fun BrandColorRow(current: String?, onChange: (String?) -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Keyed on current, so the draft text resets whenever the applied colour changes from outside,
    // for example after a swatch click. A null colour shows as an empty field.
    var hex by remember(current) { mutableStateOf(current.orEmpty()) }
    // Valid means an optional leading # followed by exactly six hex digits after trimming. For
    // example, "1f3a5f" passes, while "#1F3A5" fails.
    val valid = Regex("^#?[0-9A-Fa-f]{6}$").matches(hex.trim())
    // The apply button is enabled only for a valid entry that differs, ignoring case, from the
    // applied colour. Re-entering "#1f3a5f" while "#1F3A5F" is active leaves it disabled.
    val enabled = valid && !hex.trim().equals(current.orEmpty(), ignoreCase = true)
    SettingsRow(
        "Markenfarbe",
        hint = "Für Linien, Tabellenkopf, Summe und Titel - in allen Designs",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The reset chip is highlighted only when no own colour is set.
                val noneSelected = current == null
                Box(
                    modifier = Modifier.height(30.dp)
                        .border(
                            if (noneSelected) BorderStroke(2.dp, colors.accent) else BorderStroke(1.dp, colors.borderControl),
                            RoundedCornerShape(8.dp),
                        )
                        .rdClickable(onClick = { onChange(null) }, selected = noneSelected, shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(text = "Vorlagenfarbe", style = typography.small.copy(color = colors.ink))
                }
                // Each swatch passes its exact hex string to onChange. Its selection test ignores
                // case, so a stored "#1f3a5f" still marks Marineblau.
                BRAND_COLORS.forEach { (value, name) ->
                    val isSel = current.equals(value, ignoreCase = true)
                    // Modifier order matters here. The border is drawn first, then the padding
                    // insets the fill, so a selected swatch shows a 3 dp gap between ring and
                    // colour. The fill's corner radius shrinks to 5 dp so it follows the ring's
                    // inner curve.
                    Box(
                        modifier = Modifier.size(30.dp)
                            .border(
                                if (isSel) BorderStroke(2.dp, colors.ink) else BorderStroke(1.dp, Color(0x1F000000)),
                                RoundedCornerShape(8.dp),
                            )
                            .padding(if (isSel) 3.dp else 0.dp)
                            .background(parseColor(value), RoundedCornerShape(if (isSel) 5.dp else 8.dp))
                            .rdClickable(onClick = { onChange(value) }, selected = isSel, shape = RoundedCornerShape(8.dp), contentDescription = name),
                        contentAlignment = Alignment.Center,
                    ) { if (isSel) Icon("check", size = 15.dp, tint = Color.White) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The live preview adds the missing # before parsing, matching what the apply
                // button would store. Invalid input shows the neutral subtle colour instead.
                Box(Modifier.size(30.dp).background(if (valid) parseColor(hex.trim().let { if (it.startsWith("#")) it else "#$it" }) else colors.subtle, RoundedCornerShape(8.dp)).border(BorderStroke(1.dp, colors.borderControl), RoundedCornerShape(8.dp)))
                // Input is capped at seven characters, room for # plus six digits. Without the #,
                // a seventh character makes the entry invalid.
                RdTextField(value = hex, onValueChange = { hex = it.take(7) }, modifier = Modifier.width(120.dp), placeholder = "#1F3A5F")
                SettingsSecondary("Übernehmen", {
                    val trimmed = hex.trim()
                    // The stored value always starts with #, but the letter case is kept exactly
                    // as typed.
                    onChange(if (trimmed.startsWith("#")) trimmed else "#$trimmed")
                }, enabled = enabled)
            }
        }
    }
}

/** Ungültige/angefangene Eingabe wirft sonst beim Darstellen. */
private fun parseColor(hex: String): Color = runCatching {
    // Parsing the digits as base 16 gives the RGB part, and OR-ing in 0xFF000000 makes the colour
    // fully opaque. For example, "#1F3A5F" becomes 0xFF1F3A5F. Any text that toLong cannot parse
    // throws, and runCatching turns that into gray.
    Color(0xFF000000L or hex.removePrefix("#").toLong(16))
}.getOrDefault(Color.Gray)
