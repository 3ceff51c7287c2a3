/*
 * Turns an XML string into a tree of XmlNode objects in one left-to-right pass. parse finds each
 * '<', hands the text before it to decodeEntities, and picks a branch by the markup that follows.
 * Open elements live on a stack: a start tag is attached to the current top and pushed unless it
 * is self-closing, and an end tag must match the popped top by local name. skipDoctype and
 * findTagEnd locate where markup ends, parseTag splits a start tag into name and attributes, and
 * codePoint serves numeric entities.
 */
package de.jalletix.bankimport

/**
 * Minimaler XML-Parser ohne Bibliotheks-Abhaengigkeit.
 *
 * Unterstuetzt Elemente (auch selbstschliessend), Attribute (mit `"` oder `'`), Text-Inhalt,
 * CDATA, Entitaeten (`&amp;` `&lt;` `&gt;` `&quot;` `&apos;` `&#…;` `&#x…;`), `<?…?>`-Anweisungen,
 * `<!--…-->`-Kommentare und ein DOCTYPE. Nicht unterstuetzt: Namespace-Aufloesung
 * (Praefixe werden abgestreift) und eigene Entity-Definitionen.
 */
internal object MiniXml {

    /** Parst [xml] und liefert den Wurzelknoten. Wirft [BankImportParseException] bei kaputtem XML. */
    fun parse(xml: String): XmlNode {
        var i = 0
        val n = xml.length
        var root: XmlNode? = null
        val stack = ArrayList<XmlNode>()

        // i always points just past the last consumed markup; each pass consumes one text run and
        // at most one markup construct.
        while (i < n) {
            val lt = xml.indexOf('<', i)
            val text = if (lt == -1) xml.substring(i) else xml.substring(i, lt)

            // Text wird nur bei offenem Element uebernommen.
            if (text.isNotEmpty() && stack.isNotEmpty()) {
                // Text outside any element, such as whitespace before the root or after it closes,
                // is dropped.
                stack.last().appendText(decodeEntities(text))
            }
            if (lt < 0) break

            when {
                // "<!--" and "<![CDATA[" must be tested before the general "<!" branch, or they
                // would be skipped as a DOCTYPE.
                xml.startsWith("<!--", lt) -> {
                    val end = xml.indexOf("-->", lt + 4)
                    if (end < 0) throw BankImportParseException("Ungültiges XML: Kommentar nicht geschlossen")
                    i = end + 3
                }
                xml.startsWith("<![CDATA[", lt) -> {
                    val end = xml.indexOf("]]>", lt + 9)
                    if (end < 0) throw BankImportParseException("Ungültiges XML: CDATA nicht geschlossen")
                    // CDATA content is appended raw without entity decoding, so "&amp;" inside it
                    // stays as written.
                    if (stack.isNotEmpty()) stack.last().appendText(xml.substring(lt + 9, end))
                    i = end + 3
                }
                xml.startsWith("<?", lt) -> {
                    val end = xml.indexOf("?>", lt + 2)
                    if (end < 0) throw BankImportParseException("Ungültiges XML: Verarbeitungsanweisung nicht geschlossen")
                    i = end + 2
                }
                xml.startsWith("<!", lt) -> {
                    // DOCTYPE: bis zum passenden '>' ueberlesen (beachtet verschachtelte '<' … '>').
                    i = skipDoctype(xml, lt)
                }
                xml.startsWith("</", lt) -> {
                    val end = xml.indexOf('>', lt)
                    if (end < 0) throw BankImportParseException("Ungültiges XML: End-Tag nicht geschlossen")
                    // Both sides are compared by local name, so <a:Ntry> closed by </b:Ntry> is
                    // accepted.
                    val closing = localName(xml.substring(lt + 2, end).trim())
                    val top = stack.removeLastOrNull()
                        ?: throw BankImportParseException("Ungültiges XML: unerwartetes End-Tag </$closing>")
                    if (top.name != closing) {
                        throw BankImportParseException("Ungültiges XML: <${top.name}> nicht mit </$closing> geschlossen")
                    }
                    i = end + 1
                }
                else -> {
                    val end = findTagEnd(xml, lt)          // Index des '>' ausserhalb von Anfuehrungszeichen
                    var body = xml.substring(lt + 1, end)
                    // The '/' must stand directly before '>': "<Ntry/>" gives body "Ntry/", which
                    // becomes "Ntry".
                    val selfClosing = body.endsWith("/")
                    if (selfClosing) body = body.dropLast(1)
                    val (name, attrs) = parseTag(body)
                    val node = XmlNode(localName(name), attrs)
                    val parent = stack.lastOrNull()
                    // Only the first top-level element becomes root; a later top-level element is
                    // still checked for nesting but is not kept.
                    if (parent != null) parent.children.add(node) else if (root == null) root = node
                    if (!selfClosing) stack.add(node)
                    i = end + 1
                }
            }
        }

        if (stack.isNotEmpty()) throw BankImportParseException("Ungültiges XML: <${stack.last().name}> nicht geschlossen")
        return root ?: throw BankImportParseException("Ungültiges XML: kein Wurzelelement")
    }

    /** Ueberspringt einen DOCTYPE ab [start] bis einschliesslich des schliessenden '>'. */
    private fun skipDoctype(xml: String, start: Int): Int {
        // The '<' at start raises depth to 1. In <!DOCTYPE d [<!ENTITY e "x">]> the inner tag goes
        // to 2 and back to 1, and only the final '>' reaches 0, returning the index after it.
        var depth = 0
        for (idx in start until xml.length) {
            when (xml[idx]) {
                '<' -> depth++
                '>' -> if (--depth == 0) return idx + 1
            }
        }
        throw BankImportParseException("Ungültiges XML: DOCTYPE nicht geschlossen")
    }

    /**
     * Findet das schliessende '>' eines Tags ab [start] (dem '<'), ohne Anfuehrungszeichen-Inhalte
     * mitzuzaehlen.
     */
    private fun findTagEnd(xml: String, start: Int): Int {
        // Char 0 means outside quotes; otherwise it holds the opening quote, so a '>' or the other
        // quote kind inside a value, as in t="a>'b", is passed over.
        var quote = 0.toChar()
        for (idx in (start + 1) until xml.length) {
            val c = xml[idx]
            if (quote != 0.toChar()) {
                if (c == quote) quote = 0.toChar()
            } else {
                when (c) {
                    '"', '\'' -> quote = c
                    '>' -> return idx
                }
            }
        }
        throw BankImportParseException("Ungültiges XML: Tag nicht geschlossen")
    }

    /**
     * Group 3 holds a double-quoted value and group 4 a single-quoted one; attribute text without
     * quotes does not match and is ignored.
     */
    private val ATTR = Regex("""([^\s=]+)\s*=\s*("([^"]*)"|'([^']*)')""")

    /** Zerlegt den Tag-Inhalt (ohne '<' … '>') in Elementnamen und Attribut-Map. */
    private fun parseTag(body: String): Pair<String, Map<String, String>> {
        val trimmed = body.trim()
        val nameEnd = trimmed.indexOfFirst { it.isWhitespace() }
        // A tag without whitespace, e.g. "Ntry", has no attributes.
        if (nameEnd < 0) return trimmed to emptyMap()
        // The element name keeps its prefix here; parse strips it.
        val name = trimmed.substring(0, nameEnd)
        val attrs = HashMap<String, String>()
        for (m in ATTR.findAll(trimmed.substring(nameEnd))) {
            val value = m.groupValues[3].ifEmpty { m.groupValues[4] }
            // Keys are local names too, so xmlns:ns2="…" is stored under "ns2". A later attribute
            // with the same local name overwrites an earlier one.
            attrs[localName(m.groupValues[1])] = decodeEntities(value)
        }
        return name to attrs
    }

    /** Streift einen Namespace-Praefix ab: `ns2:Ntry` -> `Ntry`. */
    private fun localName(qname: String): String = qname.substringAfter(':')

    /**
     * Decodes the five named entities and numeric references. Anything else, such as "&nbsp;" or
     * an out-of-range number, keeps the '&' and resumes at the next character, so the text stays
     * as written.
     */
    private fun decodeEntities(text: String): String {
        if ('&' !in text) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '&') {
                out.append(c)
                i++
                continue
            }
            val semi = text.indexOf(';', i)
            // An '&' whose ';' is more than 10 characters away is kept literally. "&amp;" has a
            // distance of 4 and is decoded.
            if (semi < 0 || semi - i > 10) {       // kein Entity, literal uebernehmen
                out.append(c)
                i++
                continue
            }
            val body = text.substring(i + 1, semi)
            val decoded: String? = when {
                body == "amp" -> "&"
                body == "lt" -> "<"
                body == "gt" -> ">"
                body == "quot" -> "\""
                body == "apos" -> "'"
                // "#x41" and "#65" both yield 65, which codePoint turns into "A".
                body.startsWith("#x") || body.startsWith("#X") -> {
                    body.drop(2).toIntOrNull(16)?.let { codePoint(it) }
                }
                body.startsWith("#") -> {
                    body.drop(1).toIntOrNull()?.let { codePoint(it) }
                }
                else -> null
            }
            if (decoded != null) {
                out.append(decoded)
                i = semi + 1
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    /** Wandelt einen Unicode-Codepunkt in einen (ggf. Surrogatpaar-)String um; null bei ungueltig. */
    private fun codePoint(cp: Int): String? = when {
        // Every value up to 0xFFFF becomes a single char.
        cp in 0..0xFFFF -> cp.toChar().toString()
        cp in 0x10000..0x10FFFF -> {
            // For 0x1F600 the offset is 0xF600, giving high 0xD800+0x3D = 0xD83D and low
            // 0xDC00+0x200 = 0xDE00.
            val chars = cp - 0x10000
            String(charArrayOf(Char(0xD800 + (chars shr 10)), Char(0xDC00 + (chars and 0x3FF))))
        }
        else -> null
    }
}
