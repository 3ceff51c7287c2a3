package de.jalletix.domain.mail

/** So verschlüsselt die Verbindung zum Postausgangsserver. */
enum class MailSecurity(val label: String) {
    /** Klartext beginnt, wird dann per STARTTLS verschlüsselt (meist Port 587). */
    STARTTLS("STARTTLS (meist Port 587)"),

    /** Die Verbindung ist von Anfang an per SSL/TLS verschlüsselt (meist Port 465). */
    SSL("SSL/TLS (meist Port 465)"),
}
