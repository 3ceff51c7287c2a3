/*
 * Checks that EmailTemplateRenderer fills curly-brace placeholders in subject and body from an
 * EmailTemplateContext. Amounts and dates come out in German format, and a placeholder it does not
 * know is left exactly as written.
 */
package de.jalletix.domain.mail

import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate

class EmailTemplateRendererTest {
    private val subject = "{Dokumentart} {Nummer} von {Firma}"
    /**
     * Neither context sets a usable sender name, and in both cases {Absender} becomes the company
     * name. {Unbekannt} has no value and must come through untouched.
     */
    private val body = "Hallo {Ansprechpartner},\nbitte zahlen Sie {Betrag} bis zum {Fällig}. Gruß {Absender} {Unbekannt}"

    @Test
    fun `placeholders are filled from the document and unknown ones stay visible`() {
        val ctx = EmailTemplateContext(
            docType = NumberSequenceDocType.RECHNUNG, number = "RE-2026-0042", customerName = "Kunde AG",
            contactPerson = "Frau Berg", amount = Money.parseGerman("1.190,00"),
            dueDate = LocalDate(2026, 7, 15), companyName = "Firma GmbH",
        )
        assertEquals("Rechnung RE-2026-0042 von Firma GmbH", EmailTemplateRenderer.render(subject, ctx))
        assertEquals(
            "Hallo Frau Berg,\nbitte zahlen Sie 1.190,00 € bis zum 15.07.2026. Gruß Firma GmbH {Unbekannt}",
            EmailTemplateRenderer.render(body, ctx),
        )
    }

    @Test
    fun `an empty due date reads as umgehend and empty values leave no gaps`() {
        val ctx = EmailTemplateContext(
            docType = NumberSequenceDocType.MAHNUNG, number = null, customerName = "Kunde AG",
            companyName = "Firma GmbH", senderName = "",
        )
        // A null number removes {Nummer} together with one space, giving "Mahnung von Firma GmbH"
        // without a double space.
        assertEquals("Mahnung von Firma GmbH", EmailTemplateRenderer.render(subject, ctx))
        // Without a contact person, {Ansprechpartner} takes the customer name. With neither amount
        // nor due date, the span "{Betrag} bis zum {Fällig}" comes out as just "umgehend".
        assertEquals(
            "Hallo Kunde AG,\nbitte zahlen Sie umgehend. Gruß Firma GmbH {Unbekannt}",
            EmailTemplateRenderer.render(body, ctx),
        )
    }
}
