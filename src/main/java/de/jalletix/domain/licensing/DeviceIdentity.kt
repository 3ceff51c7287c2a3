package de.jalletix.domain.licensing

/** Dieses Gerät gegenüber dem Lizenzserver: gehashte Kennung, Anzeigename und Plattform. */
interface DeviceIdentity {
    /** Hashed device fingerprint (32 hex characters); the raw identifier never leaves the device. */
    val id: String
    val name: String
    /** "macos", "windows" or "linux". */
    val platform: String
}
