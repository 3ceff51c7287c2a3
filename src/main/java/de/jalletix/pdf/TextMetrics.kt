package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.font.PDFont

/** Text width and line breaking for the PDF renderers. */
object TextMetrics {

    /** Width in points; a character the font lacks counts as wide as "?". */
    fun widthOf(text: String, font: PDFont, size: Float): Float {
        val units = runCatching { font.getStringWidth(text) }.getOrElse {
            text.fold(0f) { acc, ch -> acc + runCatching { font.getStringWidth(ch.toString()) }.getOrElse { font.getStringWidth("?") } }
        }
        return units / 1000f * size
    }

    fun wrap(text: String, font: PDFont, size: Float, maxWidth: Float): List<String> =
        wrapHard(text, maxWidth) { widthOf(it, font, size) }

    /**
     * Breaks at line feeds and spaces so that each line fits [maxWidth]; a word wider than that is
     * split between characters. Blank text gives no lines.
     */
    fun wrapHard(text: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        for (paragraph in text.lines()) {
            var line = ""
            for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
                val joined = if (line.isEmpty()) word else "$line $word"
                if (measure(joined) <= maxWidth) { line = joined; continue }
                if (line.isNotEmpty()) out += line
                line = ""
                for (ch in word) {
                    if (line.isNotEmpty() && measure(line + ch) > maxWidth) { out += line; line = "" }
                    line += ch
                }
            }
            out += line
        }
        return out
    }
}
