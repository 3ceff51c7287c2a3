package de.jalletix.domain.mail

/** Liefert das versandfertige Mail-Konto samt Passwort. */
fun interface EmailAccountSource {
    /** Das gespeicherte, versandfertige Konto oder null, solange Daten fehlen. */
    fun configured(): ConfiguredEmailAccount?
}
