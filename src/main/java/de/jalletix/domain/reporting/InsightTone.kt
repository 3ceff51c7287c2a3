package de.jalletix.domain.reporting

/** Tonalität eines Erkenntnis-Satzes. */
enum class InsightTone { GOOD, NEUTRAL, WARNING }
