/*
 * Builds PDF/A-related metadata from an issue date alone, without reading the current clock, so
 * repeated renders produce identical values. fixedCalendarFor and isoInstantFor both fix the time
 * at midnight UTC. applyPdfAReadiness adds an sRGB output intent and a hand-built XMP packet to
 * the document catalog of a PDDocument.
 */
package de.jalletix.pdf

import java.awt.color.ColorSpace
import java.awt.color.ICC_ColorSpace
import java.io.ByteArrayInputStream
import java.util.Calendar
import java.util.TimeZone

import kotlinx.datetime.LocalDate

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDMetadata
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent

/** Produzent des PDF (pdf:Producer und xmp:CreatorTool im XMP-Paket). */
const val PDF_PRODUCER = "JalleTix"

/** Feste, auf UTC-Mitternacht gesetzte Kalenderzeit für ein Ausstellungsdatum. */
fun fixedCalendarFor(date: LocalDate): Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear() removes the current time that getInstance filled in, so only the fields set
        // below are left.
        clear()
        set(date.year, date.month.ordinal, date.day, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }

/**
 * Formats the date as an ISO-8601 instant at midnight UTC. The month ordinal starts at zero, so
 * ordinal 2 becomes "03", and the year 987 is padded to "0987".
 */
private fun isoInstantFor(date: LocalDate): String =
    "${date.year.padStart(4)}-${date.month.ordinal.plus(1).padStart()}-${date.day.padStart()}T00:00:00Z"

/**
 * Setzt auf [pdDocument] einen Katalog-OutputIntent (sRGB-ICC-Profil aus dem JDK) und ein
 * XMP-Paket mit PDF/A-Identifikation (Part 3, Konformanz B), Dublin-Core-Titel und dem
 * festen [isoInstantFor]-Datum. Produzent ist [PDF_PRODUCER].
 */
fun applyPdfAReadiness(pdDocument: PDDocument, titleText: String, issueDate: LocalDate) {
    // The JDK's built-in sRGB space is an ICC_ColorSpace, and its profile bytes become the ICC
    // stream embedded in the output intent.
    val sRgbIcc = ColorSpace.getInstance(ColorSpace.CS_sRGB) as ICC_ColorSpace
    val intent = PDOutputIntent(pdDocument, ByteArrayInputStream(sRgbIcc.profile.data)).apply {
        info = "sRGB IEC61966-2.1"
        outputCondition = "sRGB"
        outputConditionIdentifier = "sRGB IEC61966-2.1"
        registryName = "http://www.color.org"
    }
    pdDocument.documentCatalog.addOutputIntent(intent)

    // The same midnight instant fills both CreateDate and ModifyDate, so the packet depends only
    // on issueDate and titleText.
    val createDate = isoInstantFor(issueDate)
    val xmp = buildString {
        append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>")
        append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">")
        append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">")
        append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">")
        append("<dc:format>application/pdf</dc:format>")
        append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">")
        // The title is the only text in the packet that the caller supplies, so it is the only
        // value escaped.
        append(xmlEscape(titleText))
        append("</rdf:li></rdf:Alt></dc:title>")
        append("</rdf:Description>")
        append("<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">")
        append("<pdf:Producer>$PDF_PRODUCER</pdf:Producer>")
        append("</rdf:Description>")
        append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">")
        append("<xmp:CreatorTool>$PDF_PRODUCER</xmp:CreatorTool>")
        append("<xmp:CreateDate>$createDate</xmp:CreateDate>")
        append("<xmp:ModifyDate>$createDate</xmp:ModifyDate>")
        append("</rdf:Description>")
        append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">")
        append("<pdfaid:part>3</pdfaid:part>")
        append("<pdfaid:conformance>B</pdfaid:conformance>")
        append("</rdf:Description>")
        append("</rdf:RDF>")
        append("</x:xmpmeta>")
        append("<?xpacket end=\"w\"?>")
    }
    // The packet is imported as UTF-8 bytes, and assigning it to the catalog replaces any metadata
    // stream set earlier.
    val metadataStream = PDMetadata(pdDocument).apply {
        importXMPMetadata(xmp.toByteArray(Charsets.UTF_8))
    }
    pdDocument.documentCatalog.metadata = metadataStream
}

/**
 * Replacing "&" first keeps the entities added by the later replacements from being escaped a
 * second time.
 */
private fun xmlEscape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * Pads with leading zeros to width, which defaults to 2, so 7 becomes "07"; longer values are left
 * unchanged.
 */
private fun Int.padStart(width: Int = 2): String = toString().padStart(width, '0')
