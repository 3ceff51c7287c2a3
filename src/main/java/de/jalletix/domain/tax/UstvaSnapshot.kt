package de.jalletix.domain.tax

import kotlinx.serialization.Serializable

/**
 * Audit artifact of the UStVA: the computed [report] paired with the [checks] that were run against it.
 */
@Serializable
data class UstvaSnapshot(
    val report: UstvaReport,
    val checks: List<TaxCheck>,
)
