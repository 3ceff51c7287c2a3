package de.jalletix.domain

/** How this binary was distributed. */
enum class Distribution {
    /**
     * Fallback for an absent or unrecognised distribution build property.
     */
    WEBSITE,
    APP_STORE,
}
