package de.jalletix.domain.licensing

import kotlinx.serialization.Serializable

/** Verweis auf eine Aktivierung beim Lizenzserver (Deaktivieren, Validieren). */
@Serializable
data class ActivationRef(val activationId: String, val deviceId: String)
