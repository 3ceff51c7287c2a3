/*
 * Holds the dashboard state in a StateFlow and refills it from the use case on creation and on
 * every data change. reload fetches everything in one copy. setGranularity refetches only the
 * chart. setHover tracks the highlighted bucket.
 */
package de.jalletix.app.screens.dashboard

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Loads the dashboard aggregate + chart, reloads on data changes. */
class DashboardViewModel(private val useCase: DashboardUseCase) : ViewModel() {
    /**
     * The default loading = true is replaced before the constructor returns, because reload runs
     * synchronously in init.
     */
    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        reload()
        // Reload whenever the underlying data changes.
        reloadOnDataChange { reload() }
    }

    fun reload() {
        try {
            // Reads the current granularity so a reload keeps the user's chart choice rather than
            // resetting it to MONTH.
            val g = _state.value.granularity
            _state.value = _state.value.copy(
                loading = false,
                data = useCase.load(),
                ownerFirstName = useCase.ownerFirstName(),
                hourOfDay = useCase.hourOfDay(),
                chart = useCase.chart(g),
                error = false,
            )
        } catch (_: Exception) {
            // On failure, the previous data and chart stay in place and only the error flag is
            // raised.
            _state.value = _state.value.copy(loading = false, error = true)
        }
    }

    fun setGranularity(granularity: ChartGranularity) {
        // Picking the same granularity again does nothing, so hoverIndex is kept.
        if (granularity == _state.value.granularity) return
        try {
            _state.value = _state.value.copy(
                granularity = granularity,
                chart = useCase.chart(granularity),
                hoverIndex = null,
            )
        } catch (_: Exception) {
            // Granularity stays unchanged on failure, so choosing it again retries the fetch.
            _state.value = _state.value.copy(error = true)
        }
    }

    fun setHover(index: Int?) {
        if (index != _state.value.hoverIndex) _state.value = _state.value.copy(hoverIndex = index)
    }
}
