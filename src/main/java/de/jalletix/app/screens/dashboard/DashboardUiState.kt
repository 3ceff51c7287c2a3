package de.jalletix.app.screens.dashboard

import de.jalletix.domain.reporting.ChartBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardData

/** Dashboard screen state. */
data class DashboardUiState(
    val loading: Boolean = true,
    val data: DashboardData? = null,
    val ownerFirstName: String? = null,
    val hourOfDay: Int = 9,
    val granularity: ChartGranularity = ChartGranularity.MONTH,
    val chart: List<ChartBucket> = emptyList(),
    val hoverIndex: Int? = null,
    val error: Boolean = false,
)
