package de.jalletix.domain.mail

import de.jalletix.domain.numbering.NumberSequenceDocType

/**
 * Vorbereiteter, noch änderbarer Versand-Entwurf.
 */
class SendDraft(
    val documentId: String,
    val docType: NumberSequenceDocType,
    val documentTitle: String,
    val to: String,
    val subject: String,
    val body: String,
    val attachment: MailAttachment,
    val alreadySent: Boolean,
    val warning: String? = null,
) {
    /** Nur Empfänger, Betreff und Text sind änderbar; alles andere wird übernommen. */
    fun copy(to: String = this.to, subject: String = this.subject, body: String = this.body): SendDraft =
        SendDraft(documentId, docType, documentTitle, to, subject, body, attachment, alreadySent, warning)

    /**
     * Recipients come only from the editable to field; cc is always empty, and the single
     * attachment is passed on unchanged.
     */
    fun toMessage(): MailMessage = MailMessage(
        parseRecipients(to),
        emptyList(),
        subject,
        body,
        listOf(attachment),
    )

    // Gibt nur den Dokumenttitel aus, keine Empfänger oder Inhalte.
    override fun toString(): String = "SendDraft($documentTitle)"

    /**
     * Blank segments from doubled or trailing separators are dropped, so "a, ;b\n" yields [a, b]
     * and empty text yields no recipients.
     */
    companion object {
        /** Trennt Empfänger an Komma, Semikolon oder Zeilenumbruch. */
        fun parseRecipients(text: String): List<String> = text.split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
