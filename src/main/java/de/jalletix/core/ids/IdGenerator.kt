package de.jalletix.core.ids

import java.util.UUID

/** Erzeugt zufällige UUIDs (RFC 4122, Version 4) als String-IDs. */
object IdGenerator {
    /**
     * Yields the standard 36-character lowercase hex form with hyphens.
     */
    fun newId(): String = UUID.randomUUID().toString()
}
