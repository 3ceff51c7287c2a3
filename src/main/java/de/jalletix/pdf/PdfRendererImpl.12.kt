package de.jalletix.pdf

import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.LayerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.PDXObject
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {

    // ---- Zeichen-Kontext -------------------------------------------------------------

    private class Ctx(
        val pdf: PDDocument,
        val document: InvoiceDocument,
        val options: PdfDocumentOptions,
        val branding: PdfBranding,
        val style: TemplateStyle,
        val fonts: TemplateFonts,
        val accent: PDColor,
        val g: Geo,
        // Briefbogen — `null` = ohne Briefbogen.
        val paper: PdfLetterpaper?,
        val bankPrinted: Boolean = true,
        // Auto-Layout des Fußes (geschrumpft/umgebrochen); `null` = keins.
        val footerPlan: FooterPlan? = null,
    ) {
        /**
         * With monoNumbers, amounts use the monospaced font so digits line up in columns.
         */
        val numberFont get() = if (style.monoNumbers) fonts.mono else fonts.body.regular
        fun placement(block: PdfLayoutBlock): PdfBlockPlacement = layout.block(block)
        /**
         * This is read from branding on every access, so placement always reflects the current
         * branding layout.
         */
        val layout: PdfLayout get() = branding.layout
    }

    // ---- Fuß-Auto-Layout ------------------------------------------------------------

    /** Eine Fuß-Zeile. */
    private class FooterLine(val text: String, val first: Boolean)

    /** Eine Fuß-Spalte: kompakte Zeilen + berechnete Spaltenbreite. */
    private class FooterCol(val lines: List<FooterLine>, val width: Float)

    /**
     * Auto-Layout der mehrspaltigen Fußzeile. `lineCount` = Zeilenzahl der tiefsten
     * Spalte; `depth` = resultierende Fußtiefe.
     */
    private class FooterPlan(
        val cols: List<FooterCol>,
        val size: Float,
        val step: Float,
        val tier: Int,
        val hasIban: Boolean,
        val wrapped: Boolean,
    ) {
        /**
         * The deepest column sets the line count. With no columns it is 0.
         */
        val lineCount: Int get() = cols.maxOfOrNull { it.lines.size } ?: 0
        /**
         * The depth is 11 pt above the lines plus 2 pt below. For example, 4 lines at step 9 give
         * 11 + 36 + 2 = 49 pt. Without columns the footer takes no space.
         */
        val depth: Float get() = if (cols.isEmpty()) 0f else 11f + lineCount * step + 2f
    }

    /** Seitengeometrie (PDF-Punkte). */
    private class Geo(
        val left: Float,
        val right: Float,
        /** x der Infoblock-Zellen. */
        val infoX: Float,
        /** Toplinie des Infoblocks auf Seite 1. */
        val infoTop: Float,
        /** Toplinie des Tabellenkopfs auf den Folgeseiten. */
        val continuationTableTop: Float,
        /** Untere Grenze für den Tabellenumbruch. */
        val bottomLimit: Float,
        /** Trennlinie über dem Fuß. */
        val footerRuleY: Float,
        /** Briefbogen: Fixzeilen-Fuß ab hier. */
        val paperFooterBase: Float = 0f,
        // Horizontale Grenzen von Infoblock, Fuß-Spalten und Trennlinien;
        // standardmäßig `left`/`right`.
        val infoRight: Float = right,
        val footerLeft: Float = left,
        val footerRight: Float = right,
        val decorLeft: Float = left,
        val decorRight: Float = right,
        // Folgeseiten-Verschiebung in mm (0 = keine).
        val followShiftMm: Float = 0f,
    ) {
        val contentWidth get() = right - left
        /**
         * This is narrower than contentWidth when footerLeft or footerRight are set apart from
         * left and right.
         */
        val footerWidth get() = footerRight - footerLeft
    }

    private enum class HAlign { LEFT, CENTER, RIGHT }

    /** Kopfsatz-/Text-Zeile, einmal berechnet (Messen und Zeichnen nutzen dieselbe Liste). */
    private class HeaderLine(
        val text: String,
        val font: PDFont,
        val size: Float,
        val anchor: Float,
        val y: Float,
        val name: Boolean,
        val align: HAlign,
        /** Zeichenabstand in pt. */
        val spacing: Float,
    )

    private class HeaderPlan(
        val lines: List<HeaderLine>,
        val left: Float,
        val right: Float,
        /** Vertikale Ausdehnung der gedruckten Glyphen. */
        val top: Float,
        val bottom: Float,
    )

    /** Eingaben für einen Kopfsatz-Block: Namenszeile und Unterzeilen. */
    private class HeaderSpec(
        val align: HAlign,
        val nameFont: PDFont,
        val nameSize: Float,
        val nameSpacing: Float,
        val nameY: Float,
        val subFont: PDFont,
        val subSize: Float,
        val subY: Float,
        val subStep: Float,
        val list: Boolean,
        val segments: List<String>,
        val availLeft: Float,
        val availRight: Float,
    )

    private class PaperFooter(
        val lines: List<String>,
        val size: Float,
        val hasIban: Boolean,
        val tier: Int,
    ) {
        val lineHeight get() = size + 1.6f
        /**
         * For example, size 7 gives a line height of 8.6, so 3 lines take 3 × 8.6 + 4 = 29.8 pt.
         */
        val height get() = lines.size * lineHeight + 4f
    }

    private class Paged(
        val columns: List<ResolvedColumn>,
        val pages: List<List<MeasuredLine>>,
        /** Tabellenkopf der ersten Tabellenseite. */
        val firstTableTop: Float,
        /** Abschlusszeilen (Text, Flag). */
        val closing: List<Pair<String, Boolean>>,
        /** true: der Abschluss beginnt auf einer neuen Seite. */
        val trailingOnNewPage: Boolean,
    )

    /**
     * Briefbogen-Zeichenschicht je Seite: PDF-Bögen werden als Form-XObjekte
     * (importPageAsForm) in den Seiteninhalt gezeichnet, Bilder auf A4 gestreckt.
     * Enthält ein Bogen ein PDF, wird ein Standard-CMYK-Farbraum in den Ressourcen
     * der Formen und Seiten deklariert.
     */
    private class PaperLayers(pdf: PDDocument, paper: PdfLetterpaper) : AutoCloseable {
        private val sources = mutableListOf<PDDocument>()
        /**
         * This is only created when at least one sheet is a PDF. With image-only letterpaper it
         * stays null, and declare and prepare add nothing.
         */
        private val defaultCmyk = run {
            val backgrounds = listOfNotNull(paper.first, paper.follow)
            if (backgrounds.any { it.kind == PdfBackgroundKind.PDF }) {
                LetterpaperFiles.defaultCmykSpace(pdf)
            } else {
                null
            }
        }

        private fun prepare(pdf: PDDocument, bg: PdfBackground): PDXObject = when (bg.kind) {
            // Only the first page of a PDF sheet is imported. Any further pages of the source are
            // ignored.
            PdfBackgroundKind.PDF -> Loader.loadPDF(bg.bytes).also { sources += it }.let { src ->
                val page = src.getPage(0)
                val form = LayerUtility(pdf).importPageAsForm(src, page)
                // Sichtbaren Bereich (CropBox) als BBox; die Matrix bildet die Bogenseite auf A4 ab.
                form.bBox = page.cropBox
                form.setMatrix(LetterpaperFiles.viewTransform(page, PDRectangle.A4.height))
                defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(form.resources, it) }
                form
            }
            PdfBackgroundKind.IMAGE -> PDImageXObject.createFromByteArray(pdf, bg.bytes, "letterhead")
        }

        /**
         * first and follow are declared after sources and defaultCmyk on purpose. Kotlin
         * initializes properties in declaration order, and prepare reads both, so moving these
         * lines up would hit an uninitialized list or skip the CMYK declaration.
         */
        private val first: PDXObject = prepare(pdf, paper.first)
        private val follow: PDXObject? = paper.follow?.let { prepare(pdf, it) }

        /** Deklariert den Standard-CMYK-Farbraum in den Ressourcen der Seite, falls vorhanden. */
        fun declare(page: PDPage) {
            defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(page.resources, it) }
        }

        /**
         * Images are stretched to the full A4 size, so an image with a different aspect ratio is
         * distorted.
         */
        fun draw(cs: PDPageContentStream, pageIndex: Int) {
            // Page 0 gets the first sheet and every later page gets follow. Without a follow
            // sheet, follow pages get no letterpaper at all.
            when (val layer = if (pageIndex == 0) first else follow) {
                is PDFormXObject -> cs.drawForm(layer)
                is PDImageXObject -> cs.drawImage(layer, 0f, 0f, PDRectangle.A4.width, PDRectangle.A4.height)
                else -> {}
            }
        }

        override fun close() {
            // Each source is closed on its own, so one failing close does not leave the rest open.
            // The sources stay open until here because the imported forms were built from them.
            sources.forEach { runCatching { it.close() } }
        }
    }

}
