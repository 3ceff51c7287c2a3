package de.jalletix.ui.theme

/**
 * Which platform posture the app renders with: Mac or Windows.
 * Detected from the host OS on desktop.
 */
enum class RdPlatform {
    /**
     * Adding an entry requires a new branch in every exhaustive when, such as rdPlatformInfo.
     */
    Mac,
    Windows,
}
