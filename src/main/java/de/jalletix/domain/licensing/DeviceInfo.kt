package de.jalletix.domain.licensing

import kotlinx.serialization.Serializable

/** Ein aktivierter Rechner. */
@Serializable
data class DeviceInfo(
    val name: String,
    val platform: String,
    val activatedAt: String,
    val lastSeenAt: String? = null,
)
