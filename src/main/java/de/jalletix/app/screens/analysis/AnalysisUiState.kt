/*
 * Analysis screen state: defaults to this year with comparison on, loading, no data and no error.
 */
package de.jalletix.app.screens.analysis

import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.domain.reporting.AnalysisPeriod

data class AnalysisUiState(
    val period: AnalysisPeriod = AnalysisPeriod.THIS_YEAR,
    val compare: Boolean = true,
    val data: AnalysisData? = null,
    val loading: Boolean = true,
    val error: Boolean = false,
)
