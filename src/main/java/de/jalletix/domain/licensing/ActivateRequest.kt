package de.jalletix.domain.licensing

import kotlinx.serialization.Serializable

/** Anfrage zur Lizenzaktivierung eines Geräts. */
@Serializable
data class ActivateRequest(val key: String, val deviceId: String, val deviceName: String, val platform: String, val appVersion: String)
