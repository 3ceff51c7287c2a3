/*
 * Holds the DOM plumbing for e-invoice XML: a namespace-aware parser that refuses DOCTYPE
 * declarations, a UTF-8 indenting serializer, helpers that append and look up namespaced child
 * elements, and converters for ISO and CII date text. Each element helper exists both as an
 * extension and as a plain function that takes the element first.
 */
package de.jalletix.einvoice

import kotlinx.datetime.LocalDate
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.ByteArrayOutputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/** DOM and date helpers shared by the CII and UBL readers and writers. */
object XmlSupport {

    /**
     * Each call creates a new factory and builder, so no parser state is shared between documents.
     */
    private fun builder() = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = true
        // With this feature any input that carries a DOCTYPE fails to parse, so parseOrNull
        // returns null for it as well.
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    }.newDocumentBuilder()

    fun newDocument(): Document = builder().newDocument()

    /** Parses namespace-aware; null when the bytes are no well-formed XML. */
    fun parseOrNull(bytes: ByteArray): Document? =
        runCatching { builder().parse(bytes.inputStream()) }.getOrNull()

    /** UTF-8, indented. */
    fun serialize(doc: Document): ByteArray {
        val transformer = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.INDENT, "yes")
            // Sets an indent width of two spaces per nesting level.
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }
        val out = ByteArrayOutputStream()
        transformer.transform(DOMSource(doc), StreamResult(out))
        return out.toByteArray()
    }

    /** Appends a namespaced child element, with [text] as content when given. */
    fun Element.appendElement(doc: Document, ns: String, qname: String, text: String? = null): Element {
        val el = doc.createElementNS(ns, qname)
        if (text != null) el.textContent = text
        appendChild(el)
        return el
    }

    @JvmName("appendElementTo")
    fun appendElement(parent: Element, doc: Document, ns: String, qname: String, text: String? = null): Element =
        parent.appendElement(doc, ns, qname, text)

    /** Direct child elements with the given local name and namespace. */
    fun Element.children(localName: String, ns: String): List<Element> {
        val nodes = childNodes
        // Only element nodes count, and both the local name and the namespace URI must match
        // exactly, so elements created without a namespace never match.
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
            .filter { it.localName == localName && it.namespaceURI == ns }
    }

    @JvmName("childrenOf")
    fun children(el: Element, localName: String, ns: String): List<Element> = el.children(localName, ns)

    fun Element.child(localName: String, ns: String): Element? = children(localName, ns).firstOrNull()

    @JvmName("childOf")
    fun child(el: Element, localName: String, ns: String): Element? = el.child(localName, ns)

    /** Trimmed text of the first matching child, null when there is none. */
    fun Element.textOf(localName: String, ns: String): String? = child(localName, ns)?.textContent?.trim()

    @JvmName("textOfChild")
    fun textOf(el: Element, localName: String, ns: String): String? = el.textOf(localName, ns)

    /** yyyy-MM-dd (UBL). */
    fun LocalDate.toIsoDate(): String = toString()

    fun parseIsoDate(text: String): LocalDate = LocalDate.parse(text.trim())

    /** CII date format 102: yyyyMMdd. */
    fun toCiiDate(date: LocalDate): String =
        "%04d%02d%02d".format(date.year, date.month.ordinal + 1, date.day)

    /**
     * Reads the first eight characters as year, month and day. Text shorter than eight characters
     * or containing non-digits throws, and characters after the eighth are ignored.
     */
    fun parseCiiDate(text: String): LocalDate {
        val t = text.trim()
        return LocalDate(t.substring(0, 4).toInt(), t.substring(4, 6).toInt(), t.substring(6, 8).toInt())
    }
}
