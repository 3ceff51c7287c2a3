/*
 * Holds preset outgoing-mail settings for each provider: a display label, host, port, encryption
 * mode and an optional hint for the user. OTHER has an empty host and is the fallback for entering
 * everything by hand. forHost maps a stored server name back to a preset by trimming it and
 * comparing it case-insensitively against each preset host in declaration order. It skips OTHER,
 * so an empty name cannot match OTHER's empty host, and any name that matches no preset yields
 * OTHER.
 */
package de.jalletix.domain.mail

/**
 * Bekannte E-Mail-Anbieter mit ihren üblichen SMTP-Daten.
 *
 * Wer etwas anderes braucht, tippt alles per Hand über [OTHER] ein.
 */
enum class MailProvider(
    val label: String,
    val host: String,
    val port: Int,
    val security: MailSecurity,
    val note: String?,
) {
    GMAIL(
        label = "Gmail",
        host = "smtp.gmail.com",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = "Gmail erlaubt das normale Passwort nicht. Bitte in Ihrem Google-Konto " +
            "(Sicherheit, Bestätigung in zwei Schritten) ein App-Passwort erzeugen " +
            "und hier eintragen.",
    ),

    GMX(
        label = "GMX",
        host = "mail.gmx.net",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = "In den GMX-Einstellungen muss \"POP3/IMAP/SMTP-Zugriff\" erlaubt sein.",
    ),

    WEBDE(
        label = "WEB.DE",
        host = "smtp.web.de",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = "In den WEB.DE-Einstellungen muss \"POP3/IMAP/SMTP-Zugriff\" erlaubt sein.",
    ),

    /**
     * Unlike most presets, this one and STRATO use encryption from the first byte on port 465
     * instead of STARTTLS on 587.
     */
    T_ONLINE(
        label = "T-Online",
        host = "securesmtp.t-online.de",
        port = 465,
        security = MailSecurity.SSL,
        note = "T-Online verlangt ein eigenes E-Mail-Passwort (im Kundencenter festlegen).",
    ),

    IONOS(
        label = "IONOS",
        host = "smtp.ionos.de",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = null,
    ),

    STRATO(
        label = "Strato",
        host = "smtp.strato.de",
        port = 465,
        security = MailSecurity.SSL,
        note = "Benutzername ist die vollständige E-Mail-Adresse.",
    ),

    OUTLOOK(
        label = "Outlook.com",
        host = "smtp-mail.outlook.com",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = "Microsoft schaltet die Anmeldung per Passwort für Outlook.com schrittweise ab. " +
            "Wenn das Senden hier nicht klappt, nutzen Sie \"Im Mail-Programm öffnen\".",
    ),

    /**
     * The empty host forces the user to enter a server; port 587 with STARTTLS is only a starting
     * value for the form.
     */
    OTHER(
        label = "Andere (manuell)",
        host = "",
        port = 587,
        security = MailSecurity.STARTTLS,
        note = "Servername, Port und Verschlüsselung finden Sie in der Hilfe Ihres " +
            "E-Mail-Anbieters (Stichwort SMTP).",
    ),
    /**
     * The semicolon ends the entry list and is required because the companion object follows.
     */
    ;

    /**
     * Only the input is trimmed, not the preset hosts. For example, " SMTP.web.de " becomes
     * "SMTP.web.de", which equals WEBDE's host ignoring case, while "mail.example.org" matches
     * nothing and returns OTHER.
     */
    companion object {
        /** Zu welchem Anbieter ein bestehender Servername gehört; unbekannte ergeben [OTHER]. */
        fun forHost(host: String): MailProvider = entries
            .firstOrNull { it != OTHER && it.host.equals(host.trim(), ignoreCase = true) }
            ?: OTHER
    }
}
