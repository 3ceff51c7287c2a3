package de.jalletix.domain.licensing

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding accepts payloads that omit them.
 */
@Serializable
data class LicensePayload(
    val licenseId: String,
    val edition: LicenseEdition,
    val licensee: String,
    val issuedAt: String,
    val validUntil: String? = null,
    val deviceId: String? = null,
    val activationId: String? = null,
    val keyHint: String? = null,
    val maxDevices: Int? = null,
)
