package de.jalletix.app.screens.tax

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportFileWriter
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.TaxUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

/**
 * MVVM bridge for the tax/UStVA screen: selects a period, computes suggested file names
 * through the use case and maps results and errors to UI state.
 */
class TaxViewModel(private val useCase: TaxUseCase) : ViewModel() {

    private val _state = MutableStateFlow(TaxUiState())
    val state: StateFlow<TaxUiState> = _state.asStateFlow()

    init {
        val today = useCase.today()
        // overviewYear must be set before selectPeriod runs, because selectPeriod loads the
        // overview from the year already in state, not from the year of the selected period.
        _state.value = TaxUiState(overviewYear = today.year)
        selectPeriod(useCase.defaultPeriod())
        // Reload when the underlying data changes, so the UStVA figures track the books.
        reloadOnDataChange { reload() }
    }

    /** Re-selects the current period to pick up changed figures. */
    fun reload() {
        // Does nothing until a period has been loaded. keepNotice keeps a notice the user has not
        // dismissed through a data-driven reload.
        _state.value.period?.let { selectPeriod(it, keepNotice = true) }
    }

    /**
     * Selects [key]. Everything arrives in one state update, so the screen reads the
     * header, the items and the detail of the selected period from a single, consistent
     * snapshot. If any loader throws, the screen is marked as failed instead of crashing.
     */
    fun selectPeriod(key: TaxPeriodKey, keepNotice: Boolean = false) {
        try {
            val s = _state.value
            _state.value = s.copy(
                loading = false,
                error = false,
                choices = choicesAround(key),
                period = key,
                view = useCase.view(key),
                info = useCase.companyInfo(),
                // Keep an open row only while staying on its period.
                expandedKey = if (key == s.period) s.expandedKey else null,
                overview = useCase.overview(s.overviewYear, s.overviewType),
                notice = if (keepNotice) s.notice else null,
            )
        } catch (e: Exception) {
            // The previous period, view and overview stay in place; only the flags change, so the
            // screen can show a failure over the last good data.
            _state.value = _state.value.copy(loading = false, error = true)
        }
    }

    fun toggleRow(key: String) {
        // Only one row is open at a time: the same key closes it, and another key replaces it.
        _state.value = _state.value.copy(expandedKey = if (_state.value.expandedKey == key) null else key)
    }

    fun prepare() {
        val period = _state.value.period ?: return
        when (val result = useCase.prepare(period)) {
            is Outcome.Success -> _state.value = withFreshOverview(_state.value.copy(
                view = result.value,
                notice = TaxNotice(taxStrings.prepared),
            ))
            is Outcome.Failure -> fail(result.error)
        }
    }

    /**
     * Any error while refreshing keeps the old overview, so a successful prepare or export still
     * shows its result and notice.
     */
    private fun withFreshOverview(s: TaxUiState): TaxUiState = try {
        s.copy(overview = useCase.overview(s.overviewYear, s.overviewType))
    } catch (e: Throwable) {
        s
    }

    /** Export file name for the selected period, or null when no period is loaded. */
    fun suggestedFileName(format: ReportFileFormat): String? =
        _state.value.view?.let { ReportFileWriter.fileName(useCase.ustvaExport(it), format) }

    /** Writes the selected period to [target] on a background thread. */
    fun export(format: ReportFileFormat, target: File) {
        // The period is read now, so a later period switch does not change what this export
        // writes.
        val period = _state.value.period ?: return
        viewModelScope.launch(AppDispatchers.io) {
            when (val result = useCase.exportUstva(period, format, target)) {
                is Outcome.Success -> _state.update { s -> withFreshOverview(s.copy(
                    view = if (s.period == period) result.value else s.view,
                    notice = TaxNotice(taxStrings.exported(target.name)),
                )) }
                is Outcome.Failure -> fail(result.error)
            }
        }
    }

    /** Changes the overview granularity and reloads it for the current year. */
    fun setOverviewType(type: TaxPeriodType) {
        loadOverview(_state.value.overviewYear, type)
    }

    /** Changes the overview year and reloads for the current granularity. */
    fun setOverviewYear(year: Int) {
        loadOverview(year, _state.value.overviewType)
    }

    private fun loadOverview(year: Int, type: TaxPeriodType) {
        try {
            _state.value = _state.value.copy(
                overviewYear = year,
                overviewType = type,
                overview = useCase.overview(year, type),
            )
        } catch (e: Exception) {
            // If the load throws, the copy never happens, so year and type keep their previous
            // values and only error is set.
            _state.value = _state.value.copy(error = true)
        }
    }

    /** Export file name for the current overview, or null when none is loaded. */
    fun overviewSuggestedFileName(format: ReportFileFormat): String? =
        _state.value.overview?.let {
            ReportFileWriter.fileName(useCase.overviewExport(it), format)
        }

    /** Writes the current overview to [target] on a background thread. */
    fun exportOverview(format: ReportFileFormat, target: File) {
        // The overview is captured here, so the file holds the figures shown when export was
        // requested.
        val overview = _state.value.overview ?: return
        viewModelScope.launch(AppDispatchers.io) {
            when (val result = useCase.exportOverview(overview, format, target)) {
                is Outcome.Success -> _state.update { it.copy(
                    notice = TaxNotice(taxStrings.exported(target.name)),
                ) }
                is Outcome.Failure -> fail(result.error)
            }
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    private fun choicesAround(key: TaxPeriodKey): List<TaxPeriodKey> =
        // A year key gets the use case's choices plus itself; any other key gets the
        // choices derived from the start of its period.
        if (key.type == TaxPeriodType.YEAR) useCase.choices() + key
        else TaxPeriodKey.choicesFor(key.range().from)

    /**
     * Only the notice changes; period, view and overview are left as they were.
     */
    private fun fail(error: AppError) {
        _state.update { it.copy(
            notice = TaxNotice(error.what, "${error.why} ${error.action}", true),
        ) }
    }
}
