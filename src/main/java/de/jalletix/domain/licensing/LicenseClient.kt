package de.jalletix.domain.licensing

/**
 * Client gegen den Lizenzserver: Aktivieren, Deaktivieren und Validieren einer Aktivierung.
 */
interface LicenseClient {
    /**
     * The HTTP implementation returns connection failures as Offline rather than throwing.
     */
    fun activate(request: ActivateRequest): ClientResult
    fun deactivate(ref: ActivationRef): ClientResult
    fun validate(ref: ActivationRef): ClientResult
}
