/*
 * Holds the DATEV export dialog's state in one StateFlow and changes it only through the methods
 * below, all of which run synchronously on the calling thread. Loading takes the use case's
 * defaults, and every change of period or option clears the error and then recomputes the preview.
 * Export runs only with a selected period and a state whose canExport holds, storing either the
 * written result or the use case's error, and reveal then opens that result's file.
 */
package de.jalletix.app.screens.datevexport

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.datevexport.DatevExportOptions
import de.jalletix.domain.datevexport.DatevExportUseCase
import de.jalletix.domain.datevexport.DatevPeriod
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the DATEV export dialog.
 */
class DatevExportViewModel(
    private val useCase: DatevExportUseCase,
) : ViewModel() {

    /**
     * Starts from the defaults, so loading is true until load replaces the whole state.
     */
    private val _state = MutableStateFlow(DatevUiState())
    val state: StateFlow<DatevUiState> = _state.asStateFlow()

    init {
        // Runs in the constructor, so the use case must already answer defaults and preview here.
        load()
    }

    fun load() {
        val initial = useCase.defaults()
        // Builds a fresh state rather than copying, so preview, result, error and listOpen fall
        // back to their defaults; calling load again forgets a finished export.
        _state.value = DatevUiState(
            loading = false,
            periods = initial.periods,
            period = initial.selected,
            chartOfAccounts = initial.chartOfAccounts,
            consultantNumber = initial.consultantNumber,
            clientNumber = initial.clientNumber,
            options = initial.options,
        )
        // Must follow the assignment above, because refreshPreview reads the period from the
        // stored state.
        refreshPreview()
    }

    fun selectPeriod(period: DatevPeriod) {
        _state.update { it.copy(period = period, listOpen = false, error = null) }
        refreshPreview()
    }

    fun setMasterData(value: Boolean) =
        setOptions { it.copy(masterData = value) }

    fun setDocumentLinks(value: Boolean) =
        setOptions { it.copy(documentLinks = value) }

    fun setDocumentFiles(value: Boolean) =
        setOptions { it.copy(documentFiles = value) }

    private fun setOptions(change: (DatevExportOptions) -> DatevExportOptions) {
        // The old preview stays visible until the refresh below replaces it or clears it on
        // failure.
        _state.update { it.copy(options = change(it.options), error = null) }
        refreshPreview()
    }

    fun toggleList() = _state.update { it.copy(listOpen = !it.listOpen) }

    private fun refreshPreview() {
        val current = _state.value
        // With no period selected, nothing is computed and any earlier preview is kept.
        val period = current.period ?: return
        try {
            val preview = useCase.preview(period, current.options)
            _state.update { it.copy(preview = preview) }
        } catch (e: Exception) {
            // Setting preview to null also makes canExport false, so export stays blocked until a
            // later refresh succeeds.
            _state.update {
                it.copy(
                    preview = null,
                    error = AppError(
                        "Die Buchungen konnten nicht geprüft werden.",
                        "Beim Lesen der Buchungen ist ein Fehler aufgetreten.",
                        "Schließen Sie den Dialog und versuchen Sie es erneut.",
                        true,
                        e::class.simpleName,
                    ),
                )
            }
        }
    }

    /** Write the export to [targetDir] (`null` leaves the location to the use case). */
    fun export(targetDir: File? = null) {
        val current = _state.value
        val period = current.period ?: return
        // canExport also requires a null result, so a second call after a successful export
        // returns without writing again.
        if (!current.canExport) return
        // On failure, result stays null, so the user can correct the input and call export again.
        when (val outcome = useCase.export(period, current.options, targetDir)) {
            is Outcome.Success -> _state.update { it.copy(result = outcome.value, error = null) }
            is Outcome.Failure -> _state.update { it.copy(error = outcome.error) }
        }
    }

    /** Reveal the exported package in the OS file manager. */
    fun reveal() {
        // Does nothing until an export has succeeded and stored its result.
        val file = _state.value.result?.file ?: return
        FileChoosers.reveal(file)
    }
}
