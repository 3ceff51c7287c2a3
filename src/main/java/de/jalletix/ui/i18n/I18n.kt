package de.jalletix.ui.i18n

import java.util.SortedSet

/**
 * The active UI language and its dictionary. German is the source text: a dictionary maps German
 * texts to the translation, one `German<TAB>translation` pair a line. A text without an entry shows
 * in German and is recorded in [misses] when that set is present.
 */
object I18n {
    @Volatile
    var language: Language = Language.DE

    @Volatile
    var misses: SortedSet<String>? = null

    @Volatile
    private var dictionary: Map<String, String> = emptyMap()

    fun load(dictionary: String) {
        this.dictionary = dictionary.lineSequence()
            .map { it.removeSuffix("\r") }
            .mapNotNull { line ->
                val tab = line.indexOf('\t')
                if (tab <= 0) null else unescape(line.substring(0, tab)) to unescape(line.substring(tab + 1))
            }
            .filter { it.second.isNotEmpty() }
            .toMap()
    }

    fun translate(text: String): String {
        if (language == Language.DE || text.isBlank()) return text
        return dictionary[text] ?: text.also { misses?.let { set -> synchronized(set) { set.add(it) } } }
    }

    private fun unescape(s: String): String = s.replace("\\n", "\n").replace("\\t", "\t")
}

/** The text in the active language; German when the dictionary has no entry. */
fun tr(text: String): String = I18n.translate(text)
