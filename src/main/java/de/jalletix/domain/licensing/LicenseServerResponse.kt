/*
 * Models a license server reply decoded with kotlinx.serialization; only ok is required, other
 * fields default to null and devices to an empty list.
 */
package de.jalletix.domain.licensing

import kotlinx.serialization.Serializable

@Serializable
data class LicenseServerResponse(
    val ok: Boolean,
    val license: String? = null,
    val status: String? = null,
    val error: String? = null,
    val code: String? = null,
    val devices: List<DeviceInfo> = emptyList(),
)
