package de.jalletix.domain.mail

/**
 * Setzt die Werte einer [EmailTemplateContext] in eine Vorlage ein. Unbekannte Platzhalter
 * bleiben stehen, statt still zu verschwinden.
 *
 * + Ist „Fällig" leer, wird „bis zum {Fällig}" zu „umgehend" umgeschrieben.
 * + Restlücken: Ist ein eingesetzter Wert leer, werden doppelte Leerzeichen mitten im Text
 *   zusammengezogen und Leerzeichen vor Satzzeichen entfernt.
 */
object EmailTemplateRenderer {

    /** Die verfügbaren Platzhalter mit Beschreibung. */
    val PLACEHOLDERS: List<EmailPlaceholder> = listOf(
        EmailPlaceholder("{Dokumentart}", "Rechnung, Angebot, Mahnung ..."),
        EmailPlaceholder("{Nummer}", "Belegnummer, z. B. RE-2026-0042"),
        EmailPlaceholder("{Kunde}", "Name des Kunden"),
        EmailPlaceholder("{Ansprechpartner}", "Ansprechpartner, sonst der Kundenname"),
        EmailPlaceholder("{Betrag}", "Zu zahlender Betrag bzw. Angebotssumme"),
        EmailPlaceholder("{Datum}", "Belegdatum"),
        EmailPlaceholder("{Fällig}", "Fälligkeitsdatum bzw. Gültig-bis-Datum"),
        EmailPlaceholder("{Firma}", "Ihr Firmenname"),
        EmailPlaceholder("{Absender}", "Absendername (Firmenname, wenn keiner eingetragen ist)"),
    )

    /**
     * Braces with whitespace inside, such as "{ Nummer }", are never matched and stay literal.
     */
    private val token = Regex("""\{([^{}\s]+)\}""")

    /** Platzhalter, deren leerer Wert zur Fügungskorrektur berechtigt. */
    private val DUE_KEYS = listOf("Fällig", "Faellig")

    fun render(template: String, context: EmailTemplateContext): String =
        render(template, context.values())

    fun render(template: String, values: Map<String, String>): String {
        var text = template
        for (key in DUE_KEYS) {
            // This only fires for a key present with an empty value. It must run before
            // substitution, which would remove the placeholder.
            if (values[key]?.isEmpty() == true) {
                // Keeps the case of the first letter, so "Bis zum {Fällig}" becomes "Umgehend".
                text = Regex("""\b([Bb])is\s+(?:zum|zu|spätestens)\s+\{${Regex.escape(key)}\}""")
                    .replace(text) { m -> if (m.groupValues[1] == "B") "Umgehend" else "umgehend" }
            }
        }
        var anyEmpty = false
        val rendered = token.replace(text) { m ->
            val v = values[m.groupValues[1]]
            // Unknown keys stay literal and do not count. Only known empty values call for
            // cleanup.
            if (v != null && v.isEmpty()) anyEmpty = true
            v ?: m.value
        }
        if (!anyEmpty) return rendered
        // Aufräumen weggefallener Platzhalter im Satz: doppelte Leerzeichen mitten im Text
        // und Leerzeichen vor einem Satzzeichen ziehen keine Lücke mehr nach sich.
        val einfach = rendered.replace(Regex("""(?<=\S)[ \t]{2,}(?=\S)"""), " ")
        // For example, "Rechnung {Nummer}." with an empty number gives "Rechnung ." and then
        // "Rechnung.".
        return einfach.replace(Regex("""[ \t]+(?=[.,;!?])"""), "")
    }
}
