package de.jalletix.app.screens.analysis

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.domain.reporting.DashboardUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the analysis screen's state and reloads the figures whenever the underlying data changes.
 */
class AnalysisViewModel(private val useCase: DashboardUseCase) : ViewModel() {

    private val _state = MutableStateFlow(AnalysisUiState())
    val state: StateFlow<AnalysisUiState> = _state.asStateFlow()

    private var job: Job? = null

    init {
        reload()
        reloadOnDataChange { reload() }
    }

    /** Reloads the figures for the current period. Last request wins. */
    fun reload() {
        // Period and compare are captured here, so the request uses the values at call time even
        // if they change before it runs.
        val current = _state.value
        job?.cancel()
        _state.value = current.copy(loading = true)
        job = viewModelScope.launch(AppDispatchers.io) {
            val outcome = runCatching { useCase.analysis(current.period, current.compare) }
            // A cancelled request must not write its result over that of the newer request that
            // replaced it.
            if (!isActive) return@launch
            // On failure the previous figures stay visible, and only the error flag marks the
            // error.
            _state.update {
                it.copy(
                    data = outcome.getOrNull() ?: it.data,
                    loading = false,
                    error = outcome.isFailure,
                )
            }
        }
    }

    /** Switches the reporting period. */
    fun setPeriod(period: AnalysisPeriod) {
        if (period == _state.value.period) return
        _state.value = _state.value.copy(period = period)
        reload()
    }

    fun setCompare(compare: Boolean) {
        if (compare == _state.value.compare) return
        _state.value = _state.value.copy(compare = compare)
        reload()
    }
}
