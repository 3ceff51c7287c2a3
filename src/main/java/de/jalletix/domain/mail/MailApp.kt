/*
 * Mail programs with display labels; both Outlook entries carry the same label, so the label alone
 * cannot identify an entry.
 */
package de.jalletix.domain.mail

/** Ein Mail-Programm mit seinem Anzeigenamen. */
enum class MailApp(val label: String) {
    APPLE_MAIL("Apple Mail"),
    OUTLOOK_MAC("Microsoft Outlook"),
    THUNDERBIRD("Thunderbird"),
    OUTLOOK_WINDOWS("Microsoft Outlook"),
    SYSTEM_DEFAULT("Standard-Mail-Programm (E-Mail-Datei)"),
}
