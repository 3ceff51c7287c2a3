package de.jalletix.core.ids

import kotlin.time.Instant

/** [AppClock], der immer denselben Zeitpunkt liefert. */
class FixedAppClock(private val fixed: Instant) : AppClock {
    /**
     * Returns the constructor value on every call, so time never advances.
     */
    override fun now(): Instant = fixed
}
