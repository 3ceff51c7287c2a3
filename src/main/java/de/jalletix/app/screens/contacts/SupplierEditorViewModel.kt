/*
 * Drives the supplier editor screen through one StateFlow of SupplierEditorUiState. load fills the
 * form from the repository, or starts it empty for a new supplier, and the setters change it field
 * by field. Edits to name, email, VAT ID or IBAN query the duplicate detector again. save builds a
 * SupplierDraft from the current snapshot and creates or updates through the repository. Every
 * repository and detector call runs directly on the calling thread, because no coroutine is
 * launched, and each one needs the session's database and company id.
 */
package de.jalletix.app.screens.contacts

import androidx.lifecycle.ViewModel
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.SupplierDraft
import de.jalletix.domain.contacts.SupplierDuplicateDetector
import de.jalletix.domain.contacts.SupplierRepository
import de.jalletix.domain.session.CompanySession
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val PROFILE = "local"

// ─── Supplier Editor ViewModel ────────────────────────────────────────────────

internal class SupplierEditorViewModel(
    private val session: CompanySession,
) : ViewModel() {

    private val _state = MutableStateFlow(SupplierEditorUiState())
    val state: StateFlow<SupplierEditorUiState> = _state.asStateFlow()

    /**
     * Loads the account and tax code options before the branch, even when the supplier lookup then
     * fails.
     */
    fun load(supplierId: String?) {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val accounts = SupplierRepository.expenseAccountOptions(db, companyId)
        val taxCodes = SupplierRepository.vstTaxCodeOptions(db, companyId)

        // A new supplier replaces the whole state, which drops any earlier input, errors or
        // duplicates.
        if (supplierId == null) {
            _state.value = SupplierEditorUiState(
                loading = false,
                accounts = accounts,
                taxCodes = taxCodes,
            )
            return
        }
        val s = SupplierRepository.getById(db, supplierId)
        if (s == null) {
            // Copies the current state, so the option lists loaded above are not put into the
            // state on this path.
            _state.value = _state.value.copy(
                loading = false,
                error = AppError(
                    what = "Der Lieferant wurde nicht gefunden.",
                    why = "Er wurde möglicherweise bereits gelöscht.",
                    action = "Bitte laden Sie die Liste neu.",
                    false,
                ),
            )
            return
        }
        // Builds a fresh state rather than copying, so flags from earlier calls reset to their
        // defaults. A missing address or optional value becomes an empty string, and payment terms
        // of 14 become the text "14".
        _state.value = SupplierEditorUiState(
            loading = false,
            supplierId = s.id,
            supplierNumber = s.supplierNumber,
            name = s.name,
            street = s.address?.street.orEmpty(),
            postalCode = s.address?.postalCode.orEmpty(),
            city = s.address?.city.orEmpty(),
            countryCode = s.countryCode,
            email = s.email.orEmpty(),
            phone = s.phone.orEmpty(),
            website = s.website.orEmpty(),
            vatId = s.vatId.orEmpty(),
            taxNumber = s.taxNumber.orEmpty(),
            iban = s.iban.orEmpty(),
            bic = s.bic.orEmpty(),
            bankName = s.bankName.orEmpty(),
            paymentTermsDaysText = s.paymentTermsDays?.toString().orEmpty(),
            defaultExpenseAccountId = s.defaultExpenseAccountId,
            vatDefaultTaxCodeId = s.vatDefaultTaxCodeId,
            notes = s.notes.orEmpty(),
            accounts = accounts,
            taxCodes = taxCodes,
        )
    }

    /**
     * Only the four fields that recomputeDuplicates checks trigger a new duplicate check: name,
     * email, VAT ID and IBAN. The check runs after update has stored the new value.
     */
    fun setName(v: String) = update { it.copy(name = v) }.also { recomputeDuplicates() }
    fun setStreet(v: String) = update { it.copy(street = v) }
    fun setPostalCode(v: String) = update { it.copy(postalCode = v) }
    fun setCity(v: String) = update { it.copy(city = v) }
    fun setCountryCode(v: String) = update { it.copy(countryCode = v) }
    fun setEmail(v: String) = update { it.copy(email = v) }.also { recomputeDuplicates() }
    fun setPhone(v: String) = update { it.copy(phone = v) }
    fun setWebsite(v: String) = update { it.copy(website = v) }
    fun setVatId(v: String) = update { it.copy(vatId = v) }.also { recomputeDuplicates() }
    fun setTaxNumber(v: String) = update { it.copy(taxNumber = v) }
    fun setIban(v: String) = update { it.copy(iban = v) }.also { recomputeDuplicates() }
    fun setBic(v: String) = update { it.copy(bic = v) }
    fun setBankName(v: String) = update { it.copy(bankName = v) }
    fun setPaymentTermsDaysText(v: String) = update { it.copy(paymentTermsDaysText = v) }
    fun setDefaultExpenseAccountId(v: String?) = update { it.copy(defaultExpenseAccountId = v) }
    fun setVatDefaultTaxCodeId(v: String?) = update { it.copy(vatDefaultTaxCodeId = v) }
    fun setNotes(v: String) = update { it.copy(notes = v) }

    /**
     * Every edit clears the current error, so a failure message disappears as soon as the user
     * changes a field.
     */
    private inline fun update(transform: (SupplierEditorUiState) -> SupplierEditorUiState) {
        _state.value = transform(_state.value).copy(error = null)
    }

    private fun recomputeDuplicates() {
        val s = _state.value
        // With all four fields blank the list is cleared without a database query.
        if (s.name.isBlank() && s.vatId.isBlank() && s.email.isBlank() && s.iban.isBlank()) {
            _state.value = s.copy(duplicates = emptyList())
            return
        }
        val db = session.requireDb()
        // Blank fields go in as null. Typing only the name "Müller" queries by name alone. The
        // current supplierId goes in as excludeId, and it is null for a new supplier.
        val matches = SupplierDuplicateDetector.findDuplicates(
            db = db,
            companyId = session.requireCompanyId(),
            name = s.name.ifBlank { null },
            email = s.email.ifBlank { null },
            vatId = s.vatId.ifBlank { null },
            null,
            iban = s.iban.ifBlank { null },
            excludeId = s.supplierId,
        )
        // Copies the latest state rather than the snapshot s taken at the start.
        _state.value = _state.value.copy(duplicates = matches)
    }

    /**
     * Runs synchronously, so the saving flag is set and then cleared within the same call.
     */
    fun save() {
        val s = _state.value
        // The draft comes from the snapshot s, taken before the saving flag is set.
        val draft = SupplierDraft(
            companyId = session.requireCompanyId(),
            name = s.name,
            address = if (s.street.isNotBlank() && s.postalCode.isNotBlank() && s.city.isNotBlank()) {
                AddressInput(
                    street = s.street,
                    postalCode = s.postalCode,
                    city = s.city,
                    countryCode = s.countryCode,
                )
            } else null,
            email = s.email.ifBlank { null },
            phone = s.phone.ifBlank { null },
            website = s.website.ifBlank { null },
            vatId = s.vatId.ifBlank { null },
            taxNumber = s.taxNumber.ifBlank { null },
            countryCode = s.countryCode,
            iban = s.iban.ifBlank { null },
            bic = s.bic.ifBlank { null },
            bankName = s.bankName.ifBlank { null },
            paymentTermsDays = s.paymentTermsDaysText.toIntOrNull(),
            defaultExpenseAccountId = s.defaultExpenseAccountId,
            vatDefaultTaxCodeId = s.vatDefaultTaxCodeId,
            notes = s.notes.ifBlank { null },
        )
        _state.value = s.copy(saving = true)
        val db = session.requireDb()
        // supplierId picks the path: without it a new record is created, with it the existing one
        // is updated.
        val outcome = if (s.supplierId == null) {
            SupplierRepository.create(db, draft, profile = "local", now = Clock.System.now())
        } else {
            SupplierRepository.updateValidated(
                db, s.supplierId, draft, profile = "local", now = Clock.System.now(),
            )
        }
        when (outcome) {
            is Outcome.Success -> _state.value = _state.value.copy(
                saving = false, saved = true,
                supplierId = outcome.value.id,
                supplierNumber = outcome.value.supplierNumber,
            )
            is Outcome.Failure -> _state.value = _state.value.copy(
                saving = false, error = outcome.error,
            )
        }
    }

    /**
     * Clears only the error. Every other field stays as it is.
     */
    fun dismissError() { _state.value = _state.value.copy(error = null) }
}
