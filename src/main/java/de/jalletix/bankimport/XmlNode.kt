package de.jalletix.bankimport

/**
 * minimal xml tree node with attributes, child elements and text content.
 */
class XmlNode internal constructor(val name: String, val attributes: Map<String, String>) {
    val children: MutableList<XmlNode> = ArrayList()
    /**
     * Character data may arrive in several pieces. It is concatenated and trimmed only when read.
     */
    private val textBuilder = StringBuilder()

    /** trimmed concatenated character data directly inside this element. */
    val text: String get() = textBuilder.toString().trim()

    internal fun appendText(value: String) {
        textBuilder.append(value)
    }

    /**
     * Returns the first matching direct child only.
     */
    fun child(name: String): XmlNode? = children.firstOrNull { it.name == name }

    fun children(name: String): List<XmlNode> = children.filter { it.name == name }

    /** walks a chain of child names, e.g. path("Bal", "Amt"). */
    fun path(vararg names: String): XmlNode? {
        var current: XmlNode? = this
        // Stops at the first missing link. An empty chain returns this node.
        for (n in names) current = current?.child(n) ?: return null
        return current
    }

    /** text of a nested child path, or null when absent/empty. */
    fun textAt(vararg names: String): String? =
        path(*names)?.text?.takeIf { it.isNotEmpty() }

    /** depth-first descendant search by name. */
    fun descendant(name: String): XmlNode? {
        // Pre-order: a child's subtree is searched before its later siblings, so the first match
        // in document order wins.
        for (c in children) {
            if (c.name == name) return c
            c.descendant(name)?.let { return it }
        }
        return null
    }

    /** depth-first search collecting every descendant matching the name. */
    fun descendants(name: String): List<XmlNode> {
        val out = ArrayList<XmlNode>()
        fun walk(node: XmlNode) {
            for (c in node.children) {
                // Nested matches are included, each parent before its own descendants.
                if (c.name == name) out.add(c)
                walk(c)
            }
        }
        // The node itself is never tested, only what lies below it.
        walk(this)
        return out
    }
}
