package de.jalletix.domain.mail

/** Ein einsatzbereites Mail-Konto: Einstellungen plus Passwort. */
class ConfiguredEmailAccount(
    val account: EmailAccount,
    val password: String,
) {
    /** Das Passwort bleibt draussen aus dem Log. */
    override fun toString() = "ConfiguredEmailAccount(${account.address})"
}
