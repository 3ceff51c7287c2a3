/*
 * Turns uploaded receipt bytes into a fixed list of OCR field results. extractFields picks a text
 * source by MIME type: PDFBox for PDFs and native OS OCR for images. If there is no text, or only
 * blank text, every OcrField comes back with a null value and confidence 0. Otherwise
 * parseGermanText runs independent finders over the trimmed lines or the raw text, each yielding a
 * value with a confidence score, and returns eight results in a fixed order. The amount finder
 * also derives whichever of gross, net and VAT is missing when the other two are present.
 */
package de.jalletix.domain.purchases.ocr

import de.jalletix.core.money.Decimal
import de.jalletix.core.validation.IbanValidator
import de.jalletix.core.validation.UstIdNrValidator
import de.jalletix.domain.documents.OcrField
import de.jalletix.domain.documents.OcrFieldResult
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File

/**
 * Default German OCR parser. PDF input is read through PDFBox text extraction; image input is handed to the native
 * OS OCR, with a Tesseract availability probe as fallback.
 */
class HeuristicGermanOcrEngine : OcrEngine {
    /**
     * Day and month take one or two digits and the year two to four; findDate pads day and month
     * and turns a two-digit year into 20xx.
     */
    private val dateRegex = Regex("""\b(\d{1,2})\.(\d{1,2})\.(\d{2,4})\b""")
    /**
     * Amounts need a comma and exactly two decimals; thousands dots are optional, e.g. "1.234,56
     * €" captures "1.234,56" and "1234,56" captures "1234,56".
     */
    private val amountRegex = Regex("""(\d+(?:\.\d{3})*,\d{2})\s?€?""")
    /**
     * Country letters and two digits, then one to seven groups of four with optional single
     * spaces, then an optional one-to-three-character tail; findIban strips the spaces afterwards.
     */
    private val ibanRegex = Regex("""\b([A-Z]{2}\d{2}(?:[ ]?[A-Z0-9]{4}){1,7}(?:[ ]?[A-Z0-9]{1,3})?)\b""")
    /**
     * Any two-letter prefix matches, not only DE, with at most one whitespace character before the
     * nine digits.
     */
    private val vatIdRegex = Regex("""\b([A-Z]{2}\s?\d{9})\b""")
    /**
     * findSupplier tests these with case-sensitive substring containment, so a line containing
     * "AG" anywhere counts as a hit.
     */
    private val companySuffixes = listOf("GmbH", "AG", "KG", "e.K.", "UG", "OHG", "Co. KG", "mbH")

    override fun extractFields(bytes: ByteArray, mimeType: String, fileName: String): List<OcrFieldResult> {
        val text = when {
            mimeType == "application/pdf" -> extractPdfText(bytes)
            mimeType.startsWith("image/") -> extractImageText(bytes, mimeType, fileName)
            else -> null
        } ?: return OcrField.entries.map { OcrFieldResult(it, null, 0.0) }
        if (text.isBlank()) return OcrField.entries.map { OcrFieldResult(it, null, 0.0) }
        return parseGermanText(text)
    }

    /**
     * Any exception while loading or stripping the PDF becomes null, which extractFields treats
     * like an unsupported type.
     */
    private fun extractPdfText(bytes: ByteArray): String? = runCatching {
        Loader.loadPDF(bytes).use { document -> PDFTextStripper().getText(document) }
    }.getOrNull()

    private fun extractImageText(bytes: ByteArray, mimeType: String, fileName: String): String? {
        // The extension is taken from the file name, or mapped from the MIME type if the name has
        // none, with "img" for other image types; it only serves as the temp-file suffix.
        val extension = fileName.substringAfterLast('.', "").lowercase().ifBlank {
            when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/tiff" -> "tiff"
                else -> "img"
            }
        }
        val inputFile = runCatching {
            File.createTempFile("jalletix-ocr-input-", ".$extension").apply {
                deleteOnExit()
                writeBytes(bytes)
            }
        }.getOrNull() ?: return extractImageTextViaTesseractIfAvailable(bytes)
        try {
            // A non-null native result returns at once, and the finally block still deletes the
            // temp file first.
            NativeOsOcrDispatcher.recognizeText(inputFile)?.let { return it }
        } finally {
            inputFile.delete()
        }
        return extractImageTextViaTesseractIfAvailable(bytes)
    }

    // Only checks that Tesseract can be instantiated; no text is produced here.
    private fun extractImageTextViaTesseractIfAvailable(bytes: ByteArray): String? {
        // The class is looked up reflectively, so tess4j is not needed at compile time; when the
        // class is absent, null is returned.
        val tesseractClass = runCatching { Class.forName("net.sourceforge.tess4j.Tesseract") }.getOrNull() ?: return null
        return runCatching {
            tesseractClass.getDeclaredConstructor().newInstance()
            null
        }.getOrNull()
    }

    private fun parseGermanText(text: String): List<OcrFieldResult> {
        // Blank lines are dropped, so "first line" in the finders means the first non-empty
        // trimmed line.
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        val supplier = findSupplier(lines)
        val date = findDate(text, lines)
        val invoiceNumber = findInvoiceNumber(lines)
        val iban = findIban(text)
        val vatId = findVatId(text)
        val amounts = findAmounts(text, lines)

        return listOf(
            OcrFieldResult(OcrField.SUPPLIER, supplier?.first, supplier?.second ?: 0.0),
            OcrFieldResult(OcrField.INVOICE_NUMBER, invoiceNumber?.first, invoiceNumber?.second ?: 0.0),
            OcrFieldResult(OcrField.DATE, date?.first, date?.second ?: 0.0),
            OcrFieldResult(OcrField.GROSS, amounts.gross?.first, amounts.gross?.second ?: 0.0),
            OcrFieldResult(OcrField.NET, amounts.net?.first, amounts.net?.second ?: 0.0),
            OcrFieldResult(OcrField.VAT, amounts.vat?.first, amounts.vat?.second ?: 0.0),
            OcrFieldResult(OcrField.IBAN, iban?.first, iban?.second ?: 0.0),
            OcrFieldResult(OcrField.VAT_ID, vatId?.first, vatId?.second ?: 0.0),
        )
    }

    private fun findSupplier(lines: List<String>): Pair<String, Double>? {
        // Only the first six lines are searched for a suffix, and a hit scores 92; otherwise the
        // first line of 3 to 60 characters scores 65.
        val withSuffix = lines.take(6).firstOrNull { line -> companySuffixes.any { suffix -> line.contains(suffix) } }
        if (withSuffix != null) return withSuffix to 92.0
        return lines.firstOrNull { it.length in 3..60 }?.let { it to 65.0 }
    }

    private fun findDate(text: String, lines: List<String>): Pair<String, Double>? {
        // A labeled line is preferred, but if it holds no date the first date anywhere in the text
        // is used; confidence depends only on whether a labeled line exists.
        val labeled = lines.firstOrNull { it.contains("Datum", true) || it.contains("Beleg vom", true) }
        val match = labeled?.let { dateRegex.find(it) } ?: dateRegex.find(text) ?: return null
        val (day, month, year) = match.destructured
        val fullYear = if (year.length == 2) "20$year" else year
        // For example, "3.7.24" becomes "2024-07-03".
        val iso = "$fullYear-${month.padStart(2, '0')}-${day.padStart(2, '0')}"
        return iso to if (labeled != null) 95.0 else 68.0
    }

    private fun findInvoiceNumber(lines: List<String>): Pair<String, Double>? {
        val labels = listOf("Rechnungsnr", "Rechnung-Nr", "Rechnung Nr", "Rechnungsnummer", "Beleg-Nr", "Beleg Nr", "Belegnummer")
        for (line in lines) {
            val label = labels.firstOrNull { line.contains(it, ignoreCase = true) } ?: continue
            // For example, "Rechnungsnr.: RE-1001 vom" leaves ".: RE-1001 vom", which trimStart
            // reduces to "RE-1001 vom"; the first token, "RE-1001", is taken. If nothing follows
            // the label, value is null and the scan continues with the next line.
            val value = line.substring(line.indexOf(label, ignoreCase = true) + label.length).trim().trimStart(':', '.', ' ').split(" ", "\t").firstOrNull { it.isNotBlank() }
            if (value != null) return value to 88.0
        }
        return null
    }

    private fun findIban(text: String): Pair<String, Double>? {
        val match = ibanRegex.find(text) ?: return null
        val value = match.groupValues[1].replace(" ", "")
        // Only the first IBAN-shaped match is considered; it is kept even if IbanValidator rejects
        // it, but at 50.
        val confidence = if (IbanValidator.isValid(value)) 96.0 else 50.0
        return value to confidence
    }

    private fun findVatId(text: String): Pair<String, Double>? {
        val match = vatIdRegex.find(text) ?: return null
        val raw = match.groupValues[1].replace(" ", "")
        // Only DE IDs that pass the format check score 90; every other match scores 80.
        val validDe = raw.startsWith("DE") && UstIdNrValidator.hasValidFormat(raw)
        return raw to if (validDe) 90.0 else 80.0
    }

    private fun findAmounts(text: String, lines: List<String>): FoundAmounts {
        // Lines are scanned top-down, and the first line containing a label and an amount wins at
        // 93; a labeled line without an amount is skipped.
        fun labeledAmount(labels: List<String>): Pair<String, Double>? {
            for (line in lines) {
                if (labels.any { line.contains(it, ignoreCase = true) }) {
                    val amount = amountRegex.find(line)?.groupValues?.get(1)
                    if (amount != null) return amount to 93.0
                }
            }
            return null
        }

        val gross = labeledAmount(listOf("Brutto", "Gesamtbetrag", "Gesamt", "Summe", "Endbetrag", "Zu zahlen"))
        val net = labeledAmount(listOf("Netto", "Nettobetrag", "Zwischensumme"))
        val vat = labeledAmount(listOf("USt", "MwSt", "Umsatzsteuer", "Mehrwertsteuer"))

        var resolvedGross = gross
        var resolvedNet = net
        var resolvedVat = vat
        // The unlabeled fallback applies only when nothing labeled was found: the first amount in
        // the whole text becomes gross at 60.
        if (resolvedGross == null && resolvedNet == null && resolvedVat == null) {
            val fallback = amountRegex.find(text)?.groupValues?.get(1)
            if (fallback != null) resolvedGross = fallback to 60.0
        }

        // If one side of the equation is missing, derive it and keep parser confidence conservative.
        val present = listOfNotNull(resolvedGross, resolvedNet, resolvedVat)
        // Derivation happens only with exactly two values present; when all three are present,
        // nothing is cross-checked.
        if (present.size == 2) {
            val g = resolvedGross?.let { Decimal.parseGerman(it.first) }
            val n = resolvedNet?.let { Decimal.parseGerman(it.first) }
            val v = resolvedVat?.let { Decimal.parseGerman(it.first) }
            // Derived values get the weakest source confidence minus 10, floored at 0; labeled net
            // 93 and VAT 93 yield a derived gross of 83. They are written in the German form of
            // the recognised amounts, e.g. "119,00".
            val confidence = (present.minOf { it.second } - 10.0).coerceAtLeast(0.0)
            // At most one branch runs, and each branch needs both of the other parsed values to be
            // non-null.
            when {
                resolvedGross == null && n != null && v != null -> resolvedGross = (n + v).toPlainString().replace('.', ',') to confidence
                resolvedNet == null && g != null && v != null -> resolvedNet = (g - v).toPlainString().replace('.', ',') to confidence
                resolvedVat == null && g != null && n != null -> resolvedVat = (g - n).toPlainString().replace('.', ',') to confidence
            }
        }
        return FoundAmounts(resolvedGross, resolvedNet, resolvedVat)
    }

    /**
     * Each slot holds a value with its confidence, or null when not found; parseGermanText turns
     * null into confidence 0.
     */
    private data class FoundAmounts(
        val gross: Pair<String, Double>?,
        val net: Pair<String, Double>?,
        val vat: Pair<String, Double>?,
    )
}
