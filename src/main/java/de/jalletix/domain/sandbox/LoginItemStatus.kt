package de.jalletix.domain.sandbox

/** State of the app's launch-at-login registration. */
enum class LoginItemStatus {
    /**
     * Each constant is mapped from a native status string; any other string becomes UNSUPPORTED.
     */
    ENABLED,
    DISABLED,
    REQUIRES_APPROVAL,
    NOT_FOUND,
    /** No native result, or a status the native side doesn't map to one of the above. */
    UNSUPPORTED,
}
