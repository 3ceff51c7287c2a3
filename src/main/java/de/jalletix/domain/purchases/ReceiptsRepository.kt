package de.jalletix.domain.purchases

/** Schwellwert des OCR-Scores für eine manuelle Prüfung. */
const val OCR_REVIEW_THRESHOLD: Double = 70.0
