package de.jalletix.domain.mail

/** Eine Mail mit Platz für den Anhang. */
data class MailMessage(
    val to: List<String>,
    val cc: List<String> = emptyList(),
    val subject: String,
    val body: String,
    val attachments: List<MailAttachment> = emptyList(),
) {
    // Gibt nur Anzahlen aus, keine Adressen, keinen Betreff und keinen Mailtext.
    override fun toString(): String = "MailMessage(to=${to.size}, cc=${cc.size}, attachments=${attachments.size})"
}
