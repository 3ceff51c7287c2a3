package de.jalletix.domain.backup

/**
 * Verification state of a completed backup artifact.
 */
enum class VerifyStatus {
    /** Not yet verified. */
    UNVERIFIED,

    /** Verification succeeded. */
    OK,

    /** Verification failed. */
    FAILED,
}
