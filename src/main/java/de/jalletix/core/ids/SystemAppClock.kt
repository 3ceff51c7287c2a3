package de.jalletix.core.ids

import kotlin.time.Clock
import kotlin.time.Instant

/** [AppClock] mit der Systemzeit. */
object SystemAppClock : AppClock {
    /**
     * Follows the wall clock, which is not monotonic and may jump backwards.
     */
    override fun now(): Instant = Clock.System.now()
}
