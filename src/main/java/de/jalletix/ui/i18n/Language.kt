package de.jalletix.ui.i18n

/** UI languages. German is the source language; the others load `/i18n/<code>.tsv`. */
enum class Language(val code: String, val label: String) {
    DE("de", "Deutsch"),
    EN("en", "English"),
    FR("fr", "Français"),
    ES("es", "Español"),
    IT("it", "Italiano"),
    PT("pt", "Português"),
    NL("nl", "Nederlands"),
    PL("pl", "Polski"),
    RU("ru", "Русский"),
    TR("tr", "Türkçe"),
    ZH("zh", "中文"),
    JA("ja", "日本語"),
    KO("ko", "한국어"),
    AR("ar", "العربية"),
    HI("hi", "हिन्दी"),
    SV("sv", "Svenska"),
    DA("da", "Dansk"),
    NO("no", "Norsk"),
    FI("fi", "Suomi"),
    CS("cs", "Čeština"),
    ;

    companion object {
        /** Unknown or empty codes fall back to German. */
        fun fromCode(code: String?): Language =
            entries.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) } ?: DE
    }
}
