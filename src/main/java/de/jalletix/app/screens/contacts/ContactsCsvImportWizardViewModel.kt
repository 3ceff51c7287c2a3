/*
 * Runs a step-based wizard that imports customers or suppliers from CSV bytes, keeping all
 * progress in one immutable state published as a StateFlow. init picks the entity and resets
 * everything. loadFile parses the file and seeds a suggested column-to-field mapping. goNext
 * builds a preview when leaving step 2 and commits on step 3. After a successful commit,
 * importedCount is set, the wizard jumps to the last step, and both goBack and another commit are
 * refused.
 */
package de.jalletix.app.screens.contacts

import androidx.lifecycle.ViewModel

import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.contacts.csv.ContactsCsvImportUseCase
import de.jalletix.domain.contacts.csv.CustomerCsvColumnMapping
import de.jalletix.domain.contacts.csv.CustomerImportField
import de.jalletix.domain.contacts.csv.ParsedCsv
import de.jalletix.domain.contacts.csv.SupplierCsvColumnMapping
import de.jalletix.domain.contacts.csv.SupplierImportField
import de.jalletix.domain.session.CompanySession

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@OptIn(ExperimentalTime::class)
class ContactsCsvImportWizardViewModel(private val session: CompanySession) : ViewModel() {
    private val useCase = ContactsCsvImportUseCase()

    private val _state = MutableStateFlow(ContactsImportUiState())
    val state: StateFlow<ContactsImportUiState> = _state.asStateFlow()

    fun init(entity: ContactImportEntity) {
        _state.value = ContactsImportUiState(entity = entity)
    }

    fun loadFile(fileName: String, bytes: ByteArray) {
        when (val parsed = useCase.parseFile(bytes)) {
            is Outcome.Success -> {
                val entity = _state.value.entity
                // Any entity other than Customer is handled as a supplier, here and in
                // buildPreview and commit.
                val mapping = if (entity == ContactImportEntity.Customer) {
                    useCase.suggestCustomerMapping(parsed.value.headers).columnToField
                } else {
                    useCase.suggestSupplierMapping(parsed.value.headers).columnToField
                }
                _state.value = _state.value.copy(
                    fileName = fileName,
                    parsed = parsed.value,
                    columnFieldNames = mapping.mapValues { it.value.name },
                )
            }
            is Outcome.Failure -> _state.value = _state.value.copy(error = parsed.error)
        }
    }

    fun setColumnField(columnIndex: Int, fieldName: String) {
        // Adding the pair replaces any earlier field for that column index, so each column maps to
        // at most one field.
        val updated = _state.value.columnFieldNames + (columnIndex to fieldName)
        _state.value = _state.value.copy(columnFieldNames = updated)
    }

    fun setSkipDuplicates(v: Boolean) {
        _state.value = _state.value.copy(skipDuplicates = v)
    }

    fun goNext() {
        val s = _state.value
        // Example: at step 2 the preview is built and stepIndex becomes 3. At step 3 the method
        // returns before the increment, so a failed commit leaves the wizard on step 3.
        when (s.stepIndex) {
            2 -> buildPreview()
            3 -> {
                // commit() moves to the final step itself on success
                commit()
                return
            }
        }
        // With a count of 5 the index never passes 4.
        if (s.stepIndex < CONTACTS_IMPORT_STEP_COUNT - 1) {
            _state.value = _state.value.copy(stepIndex = s.stepIndex + 1)
        }
    }

    fun goBack() {
        val s = _state.value
        // Once the import has succeeded, the wizard cannot go back to a step that would commit
        // again.
        if (s.importedCount != null) return
        if (s.stepIndex > 0) {
            _state.value = s.copy(stepIndex = s.stepIndex - 1)
        }
    }

    fun canProceed(): Boolean {
        val s = _state.value
        return when (s.stepIndex) {
            // Steps 0 and 1 need a parsed file. Every later step may always proceed.
            0, 1 -> s.parsed != null
            else -> true
        }
    }

    private fun buildPreview() {
        val s = _state.value
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // With no parsed file the previews stay unchanged, yet goNext still advances to step 3.
        val parsed = s.parsed ?: return
        if (s.entity == ContactImportEntity.Customer) {
            val mapping = CustomerCsvColumnMapping(
                s.columnFieldNames.mapValues { (_, name) -> enumValueOf<CustomerImportField>(name) },
            )
            _state.value =
                s.copy(
                    customerPreview = useCase.buildCustomerPreview(db, companyId, parsed, mapping),
                )
        } else {
            val mapping = SupplierCsvColumnMapping(
                s.columnFieldNames.mapValues { (_, name) -> enumValueOf<SupplierImportField>(name) },
            )
            _state.value =
                s.copy(
                    supplierPreview = useCase.buildSupplierPreview(db, companyId, parsed, mapping),
                )
        }
    }

    private fun commit() {
        val s = _state.value
        // This guard stops a second commit from importing the same rows twice.
        if (s.importedCount != null) return
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val now = Clock.System.now()
        val committed =
            if (s.entity == ContactImportEntity.Customer) {
                useCase.commitCustomers(db, companyId, PROFILE, s.customerPreview, s.skipDuplicates, now)
            } else {
                useCase.commitSuppliers(db, companyId, PROFILE, s.supplierPreview, s.skipDuplicates, now)
            }
        when (committed) {
            is Outcome.Success ->
                _state.value =
                    _state.value.copy(
                        importedCount = committed.value,
                        customerPreview = emptyList(),
                        supplierPreview = emptyList(),
                        stepIndex = CONTACTS_IMPORT_STEP_COUNT - 1,
                    )
            is Outcome.Failure -> _state.value = _state.value.copy(error = committed.error)
        }
    }
}

/**
 * The steps are indexed 0 to 4, and index 4 is the result step that commit jumps to.
 */
const val CONTACTS_IMPORT_STEP_COUNT: Int = 5

/**
 * The same value is passed as the profile to both commit calls.
 */
private const val PROFILE = "local"
