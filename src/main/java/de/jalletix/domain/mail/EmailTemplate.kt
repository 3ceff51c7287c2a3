package de.jalletix.domain.mail

/** Betreff und Text einer E-Mail an den Kunden. */
data class EmailTemplate(
    val subject: String,
    val body: String,
)
