package de.jalletix.domain.reporting

/** Ein Erkenntnis-Satz für die Buchhaltungs-Auswertung. */
data class Insight(
    val text: String,
    val tone: InsightTone = InsightTone.NEUTRAL,
)
