/*
 * render draws an icon, a text, a primary button and a status chip in one column at density 1, so
 * dp and pixels match. It records each component's bounds by key and the text that was actually
 * laid out, and saves a PNG under target for inspection. The test then reads single pixels and
 * counts dark columns inside those bounds to check that the icon draws a centred glyph, that the
 * German text appears, and that button and chip use the theme's colours.
 */
package de.jalletix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdLightColors
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Renders a small screen of real components offscreen and checks its pixels. */
class UiRenderTest {

    /**
     * Bundles the bitmap for pixel reads, the laid-out text and the bounds for each tracked key.
     */
    private class Frame(val image: Bitmap, val shown: String, val bounds: Map<String, Rect>)

    private fun render(file: String): Frame {
        var shown = ""
        val bounds = mutableMapOf<String, Rect>()
        /**
         * Records bounds in root coordinates, which at density 1 are the bitmap's pixel
         * coordinates.
         */
        fun Modifier.track(key: String) = onGloballyPositioned { bounds[key] = it.boundsInRoot() }
        val image: Image = renderComposeScene(480, 260, Density(1f)) {
            RdTheme(platform = RdPlatform.Mac) {
                Column(
                    Modifier.fillMaxSize().background(Color.White).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon("search", Modifier.track("icon"), size = 48.dp, tint = Color.Black)
                    // onTextLayout captures the string that was actually laid out, so it can be
                    // compared without reading pixels.
                    BasicText(
                        "Speichern",
                        Modifier.track("text"),
                        style = RdTheme.typography.sectionTitle,
                        onTextLayout = { shown = it.layoutInput.text.text },
                        color = RdTheme.colors.ink,
                    )
                    PrimaryButton(label = "Rechnung anlegen", onClick = {}, modifier = Modifier.track("button"))
                    StatusChip("Bezahlt", RdTone.Green, Modifier.track("chip"))
                }
            }
        }
        File("target").mkdirs()
        /**
         * encodeToData may return null, and !! then fails the test.
         */
        File("target/$file").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        /**
         * Converted to a Bitmap because single pixels are read with getColor.
         */
        return Frame(Bitmap.makeFromImage(image), shown, bounds)
    }

    /**
     * Reads the ARGB int and counts a pixel as ink when its red, green and blue average below 128;
     * alpha is ignored. Mid grey at 0x80 per channel sums to 384 and is not ink.
     */
    private fun Bitmap.isInk(x: Int, y: Int): Boolean {
        val c = getColor(x, y)
        return ((c shr 16 and 0xFF) + (c shr 8 and 0xFF) + (c and 0xFF)) < 3 * 128
    }

    /** Columns of [r] that hold ink, as x offsets from its left edge. */
    private fun Bitmap.inkColumns(r: Rect): List<Int> =
        (r.left.toInt() until r.right.toInt()).filter { x -> (r.top.toInt() until r.bottom.toInt()).any { y -> isInk(x, y) } }
            .map { it - r.left.toInt() }

    @Test
    fun rendersIconGlyphGermanTextAndThemeColours() {
        val frame = render("ui-render-de.png")
        val icon = frame.bounds.getValue("icon")
        // 48 dp at density 1 is exactly 48 px.
        assertEquals(48f, icon.width)
        // The ligature draws one centred glyph; the plain word "search" would run from edge to edge.
        val inkColumns = frame.image.inkColumns(icon)
        assertTrue(inkColumns.size > 20, "icon draws a glyph: ${inkColumns.size} ink columns")
        // The first ink column must lie after column 1 and the last before column 46 of the 48 px
        // box, so the glyph keeps a margin on both sides.
        assertTrue(inkColumns.first() > 1 && inkColumns.last() < 46, "glyph sits inside the box: $inkColumns")

        assertEquals("Speichern", frame.shown)
        // More than 40 dark columns for the word shows that the German text was drawn, not only
        // laid out.
        assertTrue(frame.image.inkColumns(frame.bounds.getValue("text")).size > 40, "German text is drawn")

        val button = frame.bounds.getValue("button")
        // A pixel three in from the button's left edge at mid-height must exactly match the
        // theme's ink colour.
        assertEquals(RdLightColors.ink.toArgb(), frame.image.getColor(button.left.toInt() + 3, button.center.y.toInt()))
        val chip = frame.bounds.getValue("chip")
        // The same check for the chip, two pixels in, against the green tone background.
        assertEquals(RdLightColors.toneGreenBg.toArgb(), frame.image.getColor(chip.left.toInt() + 2, chip.center.y.toInt()))
    }
}
