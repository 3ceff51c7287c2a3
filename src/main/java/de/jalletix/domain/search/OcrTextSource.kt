package de.jalletix.domain.search

/** Quelle des Belegtexts. */
fun interface OcrTextSource {
    /** Belegtext zu einem SHA-256, oder null. */
    fun textFor(sha256: String): String?
}
