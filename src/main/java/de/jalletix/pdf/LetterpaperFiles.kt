/*
 * Checks letterpaper templates (PDF, PNG or JPEG) before use and prepares them. It sniffs the file
 * kind, checks A4 portrait size, resolution, encryption, active content, unembedded fonts and CMYK
 * use, and rejects unusable files with a user-facing `LetterpaperRejected`. It can also shrink
 * large images, split PDFs into single pages, extract text, and give PDFs a CMYK colour space. It
 * can rasterize the template to test whether a millimetre area already carries ink. All members
 * are stateless; each call parses the bytes again, and no document stays open between calls.
 */
package de.jalletix.pdf

import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.abs
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSObject
import org.apache.pdfbox.multipdf.Splitter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType3Font
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Briefpapier-Vorlagen (PDF, PNG oder JPG im Format A4 hochkant): Prüfung,
 * Verkleinern, Aufteilen, Textauszug und Rasterisierung zur Kollisionsprüfung.
 */
object LetterpaperFiles {
    /** Zielformat: A4 hochkant in Millimetern. */
    const val A4_WIDTH_MM: Float = 210f
    const val A4_HEIGHT_MM: Float = 297f

    /** Toleranz für das Seitenformat in Millimetern. */
    private const val TOLERANCE_MM: Float = 2f

    /** Empfohlene Mindestauflösung; gibt nur eine Warnung. */
    private const val MIN_DPI: Int = 150

    /** Obergrenze der Bildpixel (40 Megapixel). */
    const val MAX_IMAGE_PIXELS: Long = 40_000_000

    /** Zielbreite beim Verkleinern: A4 bei 300 dpi. */
    const val TARGET_IMAGE_WIDTH_PX: Int = 2480

    /** Ab so vielen dunklen Pixeln gilt ein Bereich als bedruckt. */
    private const val MIN_ARTWORK_PIXELS: Int = 6

    /** Erkennt, ob Bytes ein PDF oder ein Bild sind. Null, wenn weder noch. */
    fun kindOf(bytes: ByteArray): PdfBackgroundKind? = when {
        // "%PDF" irgendwo im ersten Kilobyte.
        bytes.size >= 4 && String(bytes.copyOfRange(0, minOf(bytes.size, 1024)), Charsets.ISO_8859_1).contains("%PDF") ->
            PdfBackgroundKind.PDF
        bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> PdfBackgroundKind.IMAGE
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() -> PdfBackgroundKind.IMAGE
        else -> null
    }

    /**
     * Prüft Briefpapier-Bytes. Wirft [LetterpaperRejected] mit einem
     * nutzertauglichen Satz, wenn die Datei nicht verwendbar ist.
     */
    fun inspect(bytes: ByteArray): LetterpaperInspection = when (kindOf(bytes)
        ?: throw LetterpaperRejected("Die Datei ist weder ein PDF noch ein PNG- oder JPG-Bild.")) {
        PdfBackgroundKind.IMAGE -> inspectImage(bytes)
        PdfBackgroundKind.PDF -> inspectPdf(bytes)
    }

    /** Liest die Pixelgröße, ohne das Bild zu dekodieren. Null, wenn kein ImageIO-Leser passt oder das Lesen scheitert. */
    private fun imageSize(bytes: ByteArray): Pair<Int, Int>? = try {
        // Only the header is read through the first matching reader (`getWidth(0)` for image index
        // 0). This lets callers refuse huge images before a full decode allocates memory for them.
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes))?.use { iis ->
            val readers = ImageIO.getImageReaders(iis)
            // `return@use` leaves only the lambda, so the stream is still closed and null becomes
            // the result.
            if (!readers.hasNext()) return@use null
            val reader = readers.next()
            try {
                reader.input = iis
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                // The reader is disposed even when reading the size throws; that exception is then
                // turned into null by the outer catch.
                reader.dispose()
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Verkleinert ein Briefpapierbild auf [TARGET_IMAGE_WIDTH_PX] Pixel Breite.
     *
     * Liefert null, wenn es nichts zu tun gibt (schmales, zu großes oder
     * unlesbares Bild) oder wenn das Ergebnis leer oder mindestens doppelt so
     * groß wie das Original wäre.
     */
    fun downscaleImage(bytes: ByteArray): ByteArray? {
        // The checks run from cheapest to most expensive: header size, then width, then pixel
        // count, and only then a full decode.
        val (w, h) = imageSize(bytes) ?: return null
        // Nur verkleinern, nie vergrößern.
        if (w <= TARGET_IMAGE_WIDTH_PX) return null
        // Images over the pixel limit are left alone here, because `inspectImage` rejects them
        // anyway.
        if (w.toLong() * h > MAX_IMAGE_PIXELS) return null
        val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        // Keeps the aspect ratio, e.g. 4960 × 7016 gives 2480 * 7016 / 4960 = 3508; the height is
        // at least 1 for extremely wide images.
        val targetHeight = (TARGET_IMAGE_WIDTH_PX * source.height.toDouble() / source.width)
            .roundToInt().coerceAtLeast(1)
        // Only the first byte is compared; any other input that reaches this point is written as
        // JPEG.
        val png = bytes.size > 1 && bytes[0] == 0x89.toByte()
        // An alpha channel is kept only if the source has one, so transparent PNG areas stay
        // transparent.
        val type = if (source.colorModel.hasAlpha())
            BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val target = BufferedImage(TARGET_IMAGE_WIDTH_PX, targetHeight, type)
        val g = target.createGraphics()
        try {
            // SCALE_AREA_AVERAGING mittelt über alle Quellpixel.
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY,
            )
            g.drawImage(
                source.getScaledInstance(TARGET_IMAGE_WIDTH_PX, targetHeight,
                    Image.SCALE_AREA_AVERAGING),
                0, 0, null,
            )
        } finally {
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        if (png) {
            ImageIO.write(target, "png", out)
        } else {
            // JPEG mit fester Qualität 0,92.
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            try {
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = 0.92f
                }
                // The output stream is closed before `out.toByteArray()` runs, so all buffered
                // JPEG bytes are flushed first.
                ImageIO.createImageOutputStream(out).use { ios ->
                    writer.output = ios
                    writer.write(null, IIOImage(target, null, null), param)
                }
            } finally {
                writer.dispose()
            }
        }
        val result = out.toByteArray()
        // Leere oder stark gewachsene Ergebnisse verwerfen.
        return result.takeIf { it.isNotEmpty() && it.size < bytes.size * 2 }
    }

    private fun inspectImage(bytes: ByteArray): LetterpaperInspection {
        // The size is read before the full decode, so oversized images are refused without
        // decoding them.
        val (w, h) = imageSize(bytes)
            ?: throw LetterpaperRejected("Das Bild konnte nicht gelesen werden. " +
                "Bitte als RGB-PNG oder -JPG exportieren.")
        if (w.toLong() * h > MAX_IMAGE_PIXELS) {
            // Integer division rounds down: 8000 × 6000 = 48,000,000 pixels is reported as 48
            // megapixels.
            val megapixel = w.toLong() * h / 1_000_000
            throw LetterpaperRejected("Das Bild hat zu viele Pixel (${w} × ${h}, $megapixel Megapixel; " +
                "erlaubt sind ${MAX_IMAGE_PIXELS / 1_000_000}). " +
                "Bitte als A4 mit 300 dpi exportieren (2480 × 3508 Pixel).")
        }
        val image = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        } ?: throw LetterpaperRejected("Das Bild konnte nicht gelesen werden. " +
            "Bitte als RGB-PNG oder -JPG exportieren.")
        // Both values are pixel counts; only their ratio is compared with A4.
        val widthMm = image.width
        val heightMm = image.height
        // Seitenverhältnis wie bei A4 hochkant (210 × 297), Toleranz wie beim PDF.
        val expectedHeightMm = A4_WIDTH_MM * heightMm / widthMm
        if (abs(expectedHeightMm - A4_HEIGHT_MM) > TOLERANCE_MM) {
            throw LetterpaperRejected("Das Bild hat nicht das Format A4 hochkant " +
                "(Seitenverhältnis ${widthMm} × ${heightMm} Pixel, gebraucht: 210 × 297 mm).")
        }
        // Pixels per inch across the 210 mm width (8.27 in): 2480 px gives 300 dpi, and 1240 px
        // gives 150 dpi, which is just enough to avoid the warning.
        val dpi = (widthMm / (A4_WIDTH_MM / 25.4f)).roundToInt()
        val warnings = buildList {
            if (dpi < MIN_DPI) add("Das Bild hat nur etwa $dpi dpi und wird im Druck unscharf. " +
                "Empfohlen sind mindestens 150 dpi (A4: 1240 × 1754 Pixel).")
        }
        return LetterpaperInspection(kind = PdfBackgroundKind.IMAGE, pageCount = 1, warnings = warnings)
    }

    private fun inspectPdf(bytes: ByteArray): LetterpaperInspection {
        val document = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            throw LetterpaperRejected("Das Briefpapier ist passwortgeschützt. Bitte ohne Verschlüsselung exportieren.")
        } catch (e: Exception) {
            throw LetterpaperRejected("Das PDF konnte nicht gelesen werden. Bitte noch einmal " +
                "aus dem Programm exportieren, in dem das Briefpapier entstanden ist.")
        }
        return document.use { doc ->
            if (doc.isEncrypted) {
                throw LetterpaperRejected("Das Briefpapier ist verschlüsselt. Bitte ohne Verschlüsselung exportieren.")
            }
            // The full page count is reported even though only the first two pages are checked.
            val pageCount = doc.numberOfPages
            if (pageCount < 1) throw LetterpaperRejected("Das PDF enthält keine Seite.")
            // Geprüft werden höchstens die ersten beiden Seiten.
            val checked = (0 until minOf(pageCount, 2)).map { doc.getPage(it) }
            checked.forEachIndexed { index, page ->
                // Maßgeblich ist die CropBox nach Drehung.
                val (widthMm, heightMm) = effectiveSizeMm(page)
                if (abs(widthMm - A4_WIDTH_MM) > TOLERANCE_MM ||
                    abs(heightMm - A4_HEIGHT_MM) > TOLERANCE_MM) {
                    throw LetterpaperRejected("Seite ${index + 1} des Briefpapiers hat nicht das Format " +
                        "A4 hochkant (erkannt: ${widthMm.roundToInt()} × ${heightMm.roundToInt()} mm, " +
                        "gebraucht: 210 × 297 mm).")
                }
            }
            // The whole object graph from the trailer is searched, not only the checked pages.
            if (containsActiveContent(doc)) {
                throw LetterpaperRejected("Das Briefpapier enthält JavaScript oder ausführbare " +
                    "Aktionen. Bitte als reines Druck-PDF exportieren.")
            }
            val unembedded = LinkedHashSet<String>()
            // A one-element array works as a mutable flag that the recursive `scanResources` can
            // set.
            val cmykUsed = booleanArrayOf(false)
            // This set is shared across both pages, so resources used by both are scanned once.
            val scannedDicts = HashSet<COSBase>()
            for (page in checked) {
                scanResources(page.resources, unembedded, cmykUsed, scannedDicts)
            }
            if (unembedded.isNotEmpty()) {
                throw LetterpaperRejected("Das Briefpapier enthält nicht eingebettete Schriften " +
                    "(${unembedded.joinToString(", ")}). Bitte als PDF mit eingebetteten Schriften " +
                    "oder als PDF/A exportieren.")
            }
            val warnings = buildList {
                if (cmykUsed[0]) add("Das Briefpapier verwendet CMYK-Farben. Für das ZUGFeRD-/PDF/A-Format " +
                    "sind RGB oder Graustufen am sichersten; die Farben können abweichen.")
            }
            LetterpaperInspection(PdfBackgroundKind.PDF, pageCount, warnings)
        }
    }

    /** /Rotate normalisiert auf 0 bis 359; Werte, die kein Vielfaches von 90 sind, gelten als 0. */
    private fun rotationOf(page: PDPage): Int =
        ((page.rotation % 360 + 360) % 360).let { if (it % 90 == 0) it else 0 }

    /** Effektive Seitenmaße in Millimetern aus CropBox und Rotate. */
    private fun effectiveSizeMm(page: PDPage): Pair<Float, Float> {
        val box = page.cropBox
        // Points to millimetres (1 pt = 1/72 in): 595.28 × 841.89 pt gives about 210 × 297 mm.
        var w = box.width * 25.4f / 72f
        var h = box.height * 25.4f / 72f
        // Bei 90 und 270 Grad sind Breite und Höhe vertauscht.
        if (rotationOf(page) % 180 != 0) {
            val t = w
            w = h
            h = t
        }
        return w to h
    }

    /**
     * Bildet die CropBox der Seite in die gedrehte Ansicht ab, oben bündig auf
     * einer Seite der Höhe [pageHeightPt].
     */
    internal fun viewTransform(page: PDPage, pageHeightPt: Float): AffineTransform {
        val box = page.cropBox
        val w = box.width
        val h = box.height
        // The entries are (a, b, c, d, e, f) as in a PDF matrix; the constructor below takes them
        // in the same order, so x' = a·x + c·y + e and y' = b·x + d·y + f.
        val m = when (rotationOf(page)) {
            90 -> floatArrayOf(0f, -1f, 1f, 0f, 0f, w)
            180 -> floatArrayOf(-1f, 0f, 0f, -1f, w, h)
            270 -> floatArrayOf(0f, 1f, -1f, 0f, h, 0f)
            else -> floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)
        }
        // After a 90 or 270 degree turn the visible height is the box width.
        val shownHeight = if (rotationOf(page) % 180 != 0) w else h
        // The box's lower-left offset is subtracted so the CropBox origin maps as if the box
        // started at 0,0.
        val e = m[4] - m[0] * box.lowerLeftX - m[2] * box.lowerLeftY
        // Adding the gap between the target page height and the shown height aligns the top edges.
        // Example: rotation 90, box 0,0–595×842, target height 842 gives e = 0 and f = 595 + 247 =
        // 842, so (0,0) maps to (0,842).
        val f = m[5] - m[1] * box.lowerLeftX - m[3] * box.lowerLeftY + (pageHeightPt - shownHeight)
        return AffineTransform(
            m[0].toDouble(), m[1].toDouble(), m[2].toDouble(), m[3].toDouble(), e.toDouble(), f.toDouble(),
        )
    }

    /** Erkennt JavaScript und ausführbare Aktionen, auch verschachtelt. */
    private fun containsActiveContent(doc: PDDocument): Boolean =
        containsActiveContentVisit(IdentityHashMap(), doc.document.trailer)

    /**
     * Ein DefaultCMYK-Farbraum aus dem ICC-Profil, das PDFBox mitbringt.
     * Null, wenn das Profil fehlt oder nicht geschrieben werden kann.
     */
    fun defaultCmykSpace(pdf: PDDocument): PDICCBased? {
        return runCatching {
            // The profile is loaded from PDFBox's own jar resources; if it is absent, `return
            // null` leaves the function directly.
            val bytes = PDDeviceCMYK::class.java.classLoader
                .getResourceAsStream("org/apache/pdfbox/resources/icc/CGATS001Compat-v2-micro.icc")
                ?.use { it.readBytes() } ?: return null
            val icc = PDICCBased(pdf)
            // The profile bytes are written Flate-compressed. /N 4 declares four colour
            // components, and DeviceCMYK is the alternate space for readers that cannot use the
            // profile.
            icc.pdStream.createOutputStream(COSName.FLATE_DECODE).use { it.write(bytes) }
            icc.pdStream.cosObject.setInt(COSName.N, 4)
            icc.setAlternateColorSpaces(listOf<PDColorSpace>(PDDeviceCMYK.INSTANCE))
            icc
        }.getOrNull()
    }

    /** Trägt [space] als DefaultCMYK in die Ressourcen und rekursiv in Formulare und Kachelmuster ein. */
    fun declareDefaultCmyk(res: PDResources?, space: PDColorSpace, seen: MutableSet<COSBase> = HashSet()) {
        // `seen` stops both re-entry on shared form or pattern resources and endless recursion on
        // self-referencing ones.
        if (res == null || !seen.add(res.cosObject)) return
        // Under the PDF colour rules, a DefaultCMYK resource replaces DeviceCMYK in this resource
        // scope. That is why it is also put into every nested form and tiling pattern.
        res.put(COSName.getPDFName("DefaultCMYK"), space)
        for (name in res.xObjectNames) {
            // A form or pattern that fails to load is skipped rather than stopping the whole walk.
            val x = runCatching { res.getXObject(name) }.getOrNull()
            if (x is PDFormXObject) declareDefaultCmyk(x.resources, space, seen)
        }
        for (name in res.patternNames) {
            val pattern = runCatching { res.getPattern(name) }.getOrNull()
            if (pattern is PDTilingPattern) declareDefaultCmyk(pattern.resources, space, seen)
        }
    }

    /** Sammelt nicht eingebettete Schriften und merkt sich CMYK-Nutzung, auch in verschachtelten Ressourcen. */
    private fun scanResources(
        res: PDResources?,
        unembedded: MutableSet<String>,
        cmyk: BooleanArray,
        seen: MutableSet<COSBase>,
    ) {
        if (res == null || !seen.add(res.cosObject)) return
        for (name in res.fontNames) {
            // Each lookup is wrapped so that one damaged resource entry is skipped instead of
            // failing the inspection.
            val font = runCatching { res.getFont(name) }.getOrNull() ?: continue
            checkFont(font, unembedded)
            if (font is PDType3Font) {
                // Type3 glyphs are content streams with their own resources, which may hold
                // further fonts or CMYK images.
                runCatching { font.resources }.getOrNull()?.let { scanResources(it, unembedded, cmyk, seen) }
            }
        }
        for (name in res.colorSpaceNames) {
            // Both sides are compared with `==` against the PDFBox singleton, so ICC-based or
            // other CMYK-like spaces are not counted.
            if (runCatching { res.getColorSpace(name) }.getOrNull() == PDDeviceCMYK.INSTANCE) cmyk[0] = true
        }
        for (name in res.xObjectNames) {
            val x = runCatching { res.getXObject(name) }.getOrNull() ?: continue
            when (x) {
                is PDFormXObject -> scanResources(x.resources, unembedded, cmyk, seen)
                is PDImageXObject ->
                    if (runCatching { x.colorSpace }.getOrNull() == PDDeviceCMYK.INSTANCE) cmyk[0] = true
            }
        }
        // Only tiling patterns have resources; shading patterns are not scanned.
        for (name in res.patternNames) {
            val pattern = runCatching { res.getPattern(name) }.getOrNull() ?: continue
            if (pattern is PDTilingPattern) scanResources(pattern.resources, unembedded, cmyk, seen)
        }
    }

    private fun checkFont(font: PDFont, unembedded: MutableSet<String>) {
        // Type3-Glyphen sind Inhaltsströme; ihre Ressourcen prüft scanResources.
        if (font is PDType3Font) return
        if (!font.isEmbedded) {
            // Subset-Präfix ("ABCDEF+") abschneiden.
            unembedded.add((font.name ?: "unbekannt").substringAfter('+'))
        }
    }

    /**
     * Teilt ein PDF in einseitige PDFs und liefert die ersten [keep]. Ein
     * einseitiges PDF kommt unverändert zurück.
     */
    fun splitPages(bytes: ByteArray, keep: Int = 2): List<ByteArray> {
        // Load errors are not caught here, so invalid bytes throw to the caller.
        return Loader.loadPDF(bytes).use { doc ->
            if (doc.numberOfPages <= 1) return listOf(bytes)
            val splitter = Splitter()
            // The default Splitter makes one document per page.
            val pages = splitter.split(doc)
            try {
                pages.take(keep).map { part ->
                    val out = ByteArrayOutputStream()
                    part.save(out)
                    out.toByteArray()
                }
            } finally {
                // Every part is closed, including parts past `keep`; errors while closing are
                // ignored so they do not hide the result or the original exception.
                pages.forEach { runCatching { it.close() } }
            }
        }
    }

    /**
     * Liefert den Text eines PDFs. Null bei Bildern, unlesbaren PDFs oder
     * wenn kein Text enthalten ist.
     */
    fun extractText(bytes: ByteArray): String? {
        if (kindOf(bytes) != PdfBackgroundKind.PDF) return null
        return runCatching {
            // Any load or parse failure becomes null, and whitespace-only text is treated as no
            // text.
            Loader.loadPDF(bytes).use { doc -> PDFTextStripper().getText(doc) }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Prüft, ob das Briefpapier im Zielbereich (Millimeter auf A4) Inhalt trägt.
     *
     * Fast durchsichtige Pixel (Alpha unter 24) und fast weiße Pixel (alle
     * Kanäle ab 240) zählen nicht als Tinte.
     */
    fun artworkTouches(background: PdfBackground, xMm: Float, yMm: Float, wMm: Float, hMm: Float): Boolean {
        val image = rasterize(background) ?: return false
        // Pixels per millimetre depend on the raster: a 2480 px wide image gives about 11.81
        // px/mm, so xMm = 20 and wMm = 80 cover columns 236 to 1181.
        val scaleX = image.width / A4_WIDTH_MM
        val scaleY = image.height / A4_HEIGHT_MM
        // Clamping keeps areas outside the page inside the raster; an area completely outside
        // gives an empty range and the result false.
        val left = (xMm * scaleX).roundToInt().coerceIn(0, image.width)
        val right = ((xMm + wMm) * scaleX).roundToInt().coerceIn(0, image.width)
        val top = (yMm * scaleY).roundToInt().coerceIn(0, image.height)
        val bottom = ((yMm + hMm) * scaleY).roundToInt().coerceIn(0, image.height)

        var dark = 0
        for (y in top until bottom) for (x in left until right) {
            val argb = image.getRGB(x, y)
            // JPEG and other images without alpha return 255 here, so only real transparency is
            // skipped.
            val alpha = argb ushr 24
            if (alpha < 24) continue
            val red = argb shr 16 and 0xFF
            val green = argb shr 8 and 0xFF
            val blue = argb and 0xFF
            // A pixel counts as ink as soon as any single channel is below 240, so pale colours
            // such as light grey 230,230,230 count.
            if (minOf(red, green, blue) < 240) dark++
            if (dark >= MIN_ARTWORK_PIXELS) return true
        }
        return false
    }

    /** Nur für [artworkTouches]. Null, wenn das Briefpapier nicht gelesen werden kann. */
    private fun rasterize(background: PdfBackground): BufferedImage? = runCatching {
        // Images are decoded at their own size; for a PDF only the first page is rendered, at 100
        // dpi.
        when (background.kind) {
            PdfBackgroundKind.IMAGE -> ImageIO.read(ByteArrayInputStream(background.bytes))
            PdfBackgroundKind.PDF -> Loader.loadPDF(background.bytes).use { doc ->
                PDFRenderer(doc).renderImageWithDPI(0, 100f)
            }
        }
    }.getOrNull()

    private fun containsActiveContentVisit(seen: IdentityHashMap<COSBase, Boolean>, base: COSBase?): Boolean {
        // Indirect references are resolved first, so each real object is visited once however many
        // references point to it.
        val b = (if (base is COSObject) base.`object` else base) ?: return false
        if (seen.put(b, true) != null) return false
        when (b) {
            is COSDictionary -> {
                // A /JS key anywhere counts, as do action dictionaries whose /S is JavaScript,
                // Launch or ImportData.
                if (b.containsKey(COSName.JS)) return true
                val subtype = b.getCOSName(COSName.S)
                if (subtype == COSName.JAVA_SCRIPT ||
                    subtype?.name == "Launch" || subtype?.name == "ImportData") return true
                // The search is depth-first over all values and returns at the first hit.
                for (entry in b.entrySet()) {
                    if (containsActiveContentVisit(seen, entry.value)) return true
                }
            }
            is COSArray -> for (item in b) {
                if (containsActiveContentVisit(seen, item)) return true
            }
        }
        return false
    }
}
