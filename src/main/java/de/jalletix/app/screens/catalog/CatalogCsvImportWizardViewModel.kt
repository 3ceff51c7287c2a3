/*
 * Holds the CSV catalog import wizard's state in one StateFlow and changes it only by copying the
 * current CatalogImportUiState. loadFile parses the bytes and pre-fills a column mapping. goNext
 * moves through the step indices: leaving step 2 builds preview rows from the current mapping, and
 * leaving step 3 runs the import. A successful import jumps to the last step and records
 * importedCount. After that, goBack and any further commit do nothing, so the same rows cannot be
 * imported twice.
 */
package de.jalletix.app.screens.catalog

import androidx.lifecycle.ViewModel
import de.jalletix.core.error.Outcome
import de.jalletix.domain.catalog.CatalogCsvImportUseCase
import de.jalletix.domain.catalog.csv.CatalogCsvColumnMapping
import de.jalletix.domain.catalog.csv.ItemImportField
import de.jalletix.domain.session.CompanySession
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val PROFILE = "local"

/**
 * Step indices run from 0 to 4, and goNext never raises stepIndex past CATALOG_IMPORT_STEP_COUNT -
 * 1.
 */
const val CATALOG_IMPORT_STEP_COUNT = 5

class CatalogCsvImportWizardViewModel(private val session: CompanySession) : ViewModel() {
    private val useCase = CatalogCsvImportUseCase()

    private val _state = MutableStateFlow(CatalogImportUiState())
    val state: StateFlow<CatalogImportUiState> = _state.asStateFlow()

    fun reset() {
        _state.value = CatalogImportUiState()
    }

    /**
     * A parse failure only sets error and keeps the earlier fileName, parsed data and mapping, so
     * the user can pick another file without losing state.
     */
    fun loadFile(fileName: String, bytes: ByteArray) {
        when (val result = useCase.parseFile(bytes)) {
            is Outcome.Success -> {
                val parsed = result.value
                // Loading a file replaces the mapping with a fresh suggestion built from its
                // header, which drops any column choices made for a previous file.
                _state.value = _state.value.copy(
                    fileName = fileName,
                    parsed = parsed,
                    mapping = useCase.suggestMapping(parsed.header),
                    error = null,
                )
            }

            is Outcome.Failure -> _state.value = _state.value.copy(error = result.error)
        }
    }

    fun setColumnField(columnIndex: Int, field: ItemImportField) {
        // Map addition overwrites any field already set for this column and leaves the other
        // columns unchanged.
        val updated = _state.value.mapping.columnToField + (columnIndex to field)
        _state.value = _state.value.copy(mapping = CatalogCsvColumnMapping(updated))
    }

    fun setSkipDuplicates(v: Boolean) {
        _state.value = _state.value.copy(skipDuplicates = v)
    }

    /**
     * Only steps 0 and 1 require a parsed file; goNext does not call this itself, so the UI has to
     * check it before advancing.
     */
    fun canProceed(): Boolean = when (_state.value.stepIndex) {
        0, 1 -> _state.value.parsed != null
        else -> true
    }

    fun goNext() {
        val s = _state.value
        when (s.stepIndex) {
            // If no file is parsed, the early return leaves the wizard on step 2 with no preview;
            // otherwise the preview is stored and the code below advances to step 3.
            2 -> {
                val parsed = s.parsed ?: return
                val rows = useCase.buildPreview(session.requireDb(), session.requireCompanyId(), parsed, s.mapping)
                _state.value = s.copy(preview = rows)
            }

            // Returning here skips the normal increment, because commit sets stepIndex itself on
            // success and a failure keeps step 3 with error set.
            3 -> {
                commit()
                return
            }
        }
        // At step 4, the check 4 < 4 fails, so goNext does nothing on the final screen.
        if (s.stepIndex < CATALOG_IMPORT_STEP_COUNT - 1) {
            _state.value = _state.value.copy(stepIndex = s.stepIndex + 1)
        }
    }

    fun goBack() {
        val s = _state.value
        // A recorded import locks the wizard on its summary step.
        if (s.importedCount != null) return
        if (s.stepIndex > 0) {
            _state.value = s.copy(stepIndex = s.stepIndex - 1)
        }
    }

    @OptIn(ExperimentalTime::class)
    private fun commit() {
        val s = _state.value
        // Guards against a second commit once importedCount has been set.
        if (s.importedCount != null) return
        when (
            val result = useCase.commit(
                session.requireDb(),
                session.requireCompanyId(),
                PROFILE,
                s.preview,
                s.skipDuplicates,
                Clock.System.now(),
            )
        ) {
            is Outcome.Success -> {
                // Clearing preview and error leaves only the count for the summary step.
                _state.value = _state.value.copy(
                    stepIndex = CATALOG_IMPORT_STEP_COUNT - 1,
                    preview = emptyList(),
                    importedCount = result.value,
                    error = null,
                )
            }

            is Outcome.Failure -> _state.value = _state.value.copy(error = result.error)
        }
    }
}
