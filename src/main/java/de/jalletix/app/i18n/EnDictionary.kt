package de.jalletix.app.i18n

import de.jalletix.ui.i18n.Language

/** Loads the TSV dictionary for a language, falling back to English, or an empty string if neither exists. */
object EnDictionary {
    fun load(language: Language = Language.EN): String {
        val path = "/i18n/${language.code}.tsv"
        // use closes the stream. Fallback to en.tsv happens only when the file is absent; an empty
        // file returns "".
        return EnDictionary::class.java.getResourceAsStream(path)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        } ?: EnDictionary::class.java.getResourceAsStream("/i18n/en.tsv")?.use {
            it.readBytes().toString(Charsets.UTF_8)
        } ?: ""
    }
}
