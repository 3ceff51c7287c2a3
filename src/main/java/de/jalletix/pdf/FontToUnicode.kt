package de.jalletix.pdf

import java.io.ByteArrayInputStream

import org.apache.fontbox.ttf.TTFParser
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList

/**
 * Loads an embedded TrueType font for PDF output and completes its ToUnicode map
 * with a Unicode mapping for glyphs the font's own cmap does not cover.
 *
 * The completion reads the sfnt `post` glyph names, resolves each glyph's name through
 * the Adobe Glyph List and inserts the missing mappings as `beginbfchar` blocks just
 * before the CMap footer. Loading is best-effort: any parse or write failure leaves
 * the plain font untouched.
 */
internal object FontToUnicode {

    fun load(document: PDDocument, bytes: ByteArray): PDType0Font {
        val font = PDType0Font.load(document, ByteArrayInputStream(bytes), false)
        // Failures here are swallowed; the font keeps PDFBox's own ToUnicode map and still
        // renders.
        runCatching { complete(font, bytes) }
        return font
    }

    private fun complete(font: PDType0Font, bytes: ByteArray) {
        val cos = font.cosObject
        val toUnicode = cos.getDictionaryObject(COSName.TO_UNICODE) as? COSStream ?: return
        val ttf = TTFParser().parse(RandomAccessReadBuffer(bytes))
        val cmap = ttf.unicodeCmapLookup
        val postNames = ttf.postScript?.glyphNames
        val adobe = GlyphList.getAdobeGlyphList()

        // Sorted by glyph id so the bfchar entries come out in ascending source order.
        val missing = sortedMapOf<Int, String>()
        for (gid in 0 until ttf.numberOfGlyphs) {
            val codePoints = cmap.getCharCodes(gid)
            if (codePoints != null) continue // already mapped by the font's own cmap
            val name = postNames?.getOrNull(gid) ?: continue // no usable name ⇒ no safe char
            val text = unicodeOf(name, adobe) ?: continue
            missing[gid] = text
        }
        if (missing.isEmpty()) return

        // Insert the patch directly before the CMap footer.
        val cmapText = String(toUnicode.createInputStream().use { it.readBytes() }, Charsets.ISO_8859_1)
        // Last occurrence, so the patch lands inside the final CMap just before its footer.
        val endCmap = cmapText.lastIndexOf("endcmap")
        if (endCmap < 0) return

        val patch = buildString {
            for (chunk in missing.entries.chunked(100)) { // beginbfchar blocks hold ≤ 100 entries
                appendLine("${chunk.size} beginbfchar")
                for ((gid, text) in chunk) {
                    // Source code is the glyph id as four hex digits: gid 300 gives <012C>.
                    val src = gid.toString(16).uppercase().padStart(4, '0')
                    // One four-digit group per UTF-16 unit: "ffi" gives <006600660069>, and a
                    // supplementary character gives two surrogate units.
                    val dst = text.toList().joinToString("") { it.code.toString(16).uppercase().padStart(4, '0') }
                    appendLine("<$src> <$dst>")
                }
                appendLine("endbfchar")
            }
        }
        val patched = cmapText.substring(0, endCmap) + patch + cmapText.substring(endCmap)

        // Replaces the stream contents, stored Flate-compressed.
        toUnicode.createOutputStream(COSName.FLATE_DECODE).use { out ->
            out.write(patched.toByteArray(Charsets.ISO_8859_1))
        }
    }

    /** Resolves a glyph name to its Unicode text per the AGL / `uniXXXX` / `uXXXX` rules. */
    private fun unicodeOf(glyphName: String, adobe: GlyphList): String? {
        val base = glyphName.substringBefore('.') // strip variant suffixes like "a.sc"
        if (base.isEmpty()) return null
        // Ligature glyphs join their components with underscores ("f_f_i"): map each part.
        val out = StringBuilder()
        for (part in base.split('_')) {
            out.append(componentOf(part, adobe) ?: return null)
        }
        return out.toString().ifEmpty { null }
    }

    private fun componentOf(name: String, adobe: GlyphList): String? {
        adobe.toUnicode(name)?.let { return it }
        // "uniXXXX" (also several chars) and "uXXXX" / "uXXXXX" forms, per the AGL rules.
        if (name.startsWith("uni") && name.length >= 7 && (name.length - 3) % 4 == 0) {
            val sb = StringBuilder()
            for (i in 3 until name.length step 4) {
                sb.append(name.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: return null)
            }
            return sb.toString()
        }
        if (name.startsWith("u") && name.length in 5..7) {
            val code = name.substring(1).toIntOrNull(16) ?: return null
            // Character.toChars throws for values above 0x10FFFF, which becomes null.
            return runCatching { String(Character.toChars(code)) }.getOrNull()
        }
        return null
    }
}
