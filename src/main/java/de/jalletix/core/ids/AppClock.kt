package de.jalletix.core.ids

import kotlin.time.Instant

/** Quelle für „jetzt"; austauschbar, z. B. durch [FixedAppClock]. */
interface AppClock {
    /**
     * Reading time only through this lets callers swap in a fixed instant.
     */
    fun now(): Instant
}
