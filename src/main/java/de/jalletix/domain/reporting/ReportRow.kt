package de.jalletix.domain.reporting

import kotlinx.serialization.Serializable

/** Eine zu einem Bericht/CSV führende Zeilen-Position. */
@Serializable
data class ReportRow(
    val key: String,
    val label: String,
    val cents: Long,
    val count: Int,
    val entries: List<ReportEntryRef>,
    val kz: String? = null,
)
