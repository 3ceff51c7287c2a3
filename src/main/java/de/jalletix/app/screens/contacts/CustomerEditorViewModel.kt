/*
 * Drives the customer editor through a single state flow that the screen observes. load fills the
 * state from the repository, and the field setters copy the state and clear any error. Setters for
 * name, type, email and VAT id also rerun the duplicate lookup. save turns the strings into a
 * draft, then creates or updates the customer, then writes the contact person and tags, and
 * finally records the returned id. The database calls run directly on the calling thread, because
 * no coroutine is launched here.
 */
package de.jalletix.app.screens.contacts

import androidx.lifecycle.ViewModel
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactPersonInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerDuplicateDetector
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Clock

private const val PROFILE = "local"

/** Customer create/edit with duplicate detection. */
class CustomerEditorViewModel(private val session: CompanySession) : ViewModel() {

    private val _state = MutableStateFlow(CustomerEditorUiState())
    val state: StateFlow<CustomerEditorUiState> = _state.asStateFlow()

    /** Loads an existing customer (including primary contact and tags) for editing. */
    fun load(customerId: String?) {
        // A null id starts a new customer from a fresh default state, which discards earlier edits
        // and resets the payment terms to "14".
        if (customerId == null) {
            _state.value = CustomerEditorUiState(loading = false)
            return
        }
        val db = session.requireDb()
        val customer = CustomerRepository.getById(db, customerId)
        // An unknown id keeps the previous field values and only turns off loading and attaches
        // the error.
        if (customer == null) {
            _state.value = _state.value.copy(
                loading = false,
                error = AppError(
                    what = "Der Kunde wurde nicht gefunden.",
                    why = "Er wurde möglicherweise bereits gelöscht.",
                    action = "Bitte laden Sie die Liste neu.",
                    dataSaved = false,
                ),
            )
            return
        }
        // Only the first contact person is loaded into the form, and any further ones are not
        // represented in the state.
        val primary = CustomerRepository.contactPersons(db, ContactKind.CUSTOMER, customerId).firstOrNull()
        // The tags are joined with ", ", which save later splits back into separate names on the
        // commas.
        val tags = CustomerRepository.tagsFor(db, ContactKind.CUSTOMER, customerId)
        // This builds a brand-new state, so duplicates, saving and saved fall back to their
        // defaults. A null paymentTermsDays becomes an empty string here, not the default "14".
        _state.value = CustomerEditorUiState(
            loading = false,
            customerId = customer.id,
            customerNumber = customer.customerNumber,
            type = customer.type,
            companyName = customer.companyName.orEmpty(),
            firstName = customer.firstName.orEmpty(),
            lastName = customer.lastName.orEmpty(),
            street = customer.billingAddress?.street.orEmpty(),
            postalCode = customer.billingAddress?.postalCode.orEmpty(),
            city = customer.billingAddress?.city.orEmpty(),
            countryCode = customer.countryCode,
            email = customer.email.orEmpty(),
            phone = customer.phone.orEmpty(),
            website = customer.website.orEmpty(),
            vatId = customer.vatId.orEmpty(),
            taxNumber = customer.taxNumber.orEmpty(),
            paymentTermsDaysText = customer.paymentTermsDays?.toString().orEmpty(),
            taxHandling = customer.taxHandling,
            leitwegId = customer.leitwegId.orEmpty(),
            contactPersonName = primary?.name.orEmpty(),
            contactPersonEmail = primary?.email.orEmpty(),
            tagsText = tags.joinToString(", ") { it.name },
            notes = customer.notes.orEmpty(),
        )
    }

    /**
     * These setters feed duplicate detection, so they run the detection after the update to see
     * the new value. A type change matters because displayName then switches between the company
     * name and the person name.
     */
    fun setType(value: ContactType) = update { it.copy(type = value) }.also { recomputeDuplicates() }
    fun setCompanyName(value: String) = update { it.copy(companyName = value) }.also { recomputeDuplicates() }
    fun setFirstName(value: String) = update { it.copy(firstName = value) }.also { recomputeDuplicates() }
    fun setLastName(value: String) = update { it.copy(lastName = value) }.also { recomputeDuplicates() }
    /**
     * The remaining fields play no part in duplicate detection and only update the state.
     */
    fun setStreet(value: String) = update { it.copy(street = value) }
    fun setPostalCode(value: String) = update { it.copy(postalCode = value) }
    fun setCity(value: String) = update { it.copy(city = value) }
    fun setCountryCode(value: String) = update { it.copy(countryCode = value) }
    fun setEmail(value: String) = update { it.copy(email = value) }.also { recomputeDuplicates() }
    fun setPhone(value: String) = update { it.copy(phone = value) }
    fun setWebsite(value: String) = update { it.copy(website = value) }
    fun setVatId(value: String) = update { it.copy(vatId = value) }.also { recomputeDuplicates() }
    fun setTaxNumber(value: String) = update { it.copy(taxNumber = value) }
    fun setPaymentTermsDaysText(value: String) = update { it.copy(paymentTermsDaysText = value) }
    fun setTaxHandling(value: TaxHandling) = update { it.copy(taxHandling = value) }
    fun setLeitwegId(value: String) = update { it.copy(leitwegId = value) }
    fun setContactPersonName(value: String) = update { it.copy(contactPersonName = value) }
    fun setContactPersonEmail(value: String) = update { it.copy(contactPersonEmail = value) }
    fun setTagsText(value: String) = update { it.copy(tagsText = value) }
    fun setNotes(value: String) = update { it.copy(notes = value) }

    /**
     * Every edit clears the error, so a stale message disappears as soon as the user changes a
     * field.
     */
    private fun update(transform: (CustomerEditorUiState) -> CustomerEditorUiState) {
        _state.value = transform(_state.value).copy(error = null)
    }

    /** Surfaces likely duplicates while typing. */
    private fun recomputeDuplicates() {
        val s = _state.value
        val name = s.displayName
        // With no name, VAT id or email there is nothing to match on, so the list is emptied
        // without a database query.
        if (name.isBlank() && s.vatId.isBlank() && s.email.isBlank()) {
            _state.value = s.copy(duplicates = emptyList())
            return
        }
        // Blank criteria are passed as null and no customer number is used. excludeId keeps the
        // customer being edited from matching itself, and it is null for a new customer.
        val matches = CustomerDuplicateDetector.findDuplicates(
            db = session.requireDb(),
            companyId = session.requireCompanyId(),
            name = name.ifBlank { null },
            email = s.email.ifBlank { null },
            vatId = s.vatId.ifBlank { null },
            customerNumber = null,
            excludeId = s.customerId,
        )
        _state.value = _state.value.copy(duplicates = matches)
    }

    fun save() {
        // The draft and the create-or-update choice both come from this snapshot, taken before
        // saving is flagged.
        val current = _state.value
        val companyId = session.requireCompanyId()
        val draft = CustomerDraft(
            companyId = companyId,
            type = current.type,
            companyName = current.companyName.ifBlank { null },
            firstName = current.firstName.ifBlank { null },
            lastName = current.lastName.ifBlank { null },
            shippingAddress = null,
            billingAddress = if (current.street.isNotBlank() && current.postalCode.isNotBlank() && current.city.isNotBlank()) {
                AddressInput(
                    street = current.street,
                    postalCode = current.postalCode,
                    city = current.city,
                    countryCode = current.countryCode,
                )
            } else {
                null
            },
            email = current.email.ifBlank { null },
            phone = current.phone.ifBlank { null },
            website = current.website.ifBlank { null },
            vatId = current.vatId.ifBlank { null },
            taxNumber = current.taxNumber.ifBlank { null },
            countryCode = current.countryCode,
            paymentTermsDays = current.paymentTermsDaysText.toIntOrNull(),
            taxHandling = current.taxHandling,
            leitwegId = current.leitwegId.ifBlank { null },
            notes = current.notes.ifBlank { null },
        )
        // The saving flag is set before the repository call and cleared in both outcome branches.
        _state.value = current.copy(saving = true)
        val db = session.requireDb()
        val now = Clock.System.now()
        // A missing id creates the customer; otherwise the existing record goes through the
        // validated update.
        val result = if (current.customerId == null) {
            CustomerRepository.create(db, draft, profile = "local", now = now)
        } else {
            CustomerRepository.updateValidated(db, current.customerId, draft, profile = "local", now = now)
        }
        // On failure only saving and the error change, so the user's input and the duplicate list
        // stay in place.
        when (result) {
            is Outcome.Success -> {
                val saved = result.value
                // A blank contact name leaves the stored contact persons untouched. A filled name
                // replaces them with exactly this one person, which removes any others that
                // existed before.
                if (current.contactPersonName.isNotBlank()) {
                    CustomerRepository.replaceContactPersons(
                        db, ContactKind.CUSTOMER, saved.id,
                        listOf(
                            ContactPersonInput(
                                name = current.contactPersonName,
                                email = current.contactPersonEmail.ifBlank { null },
                            ),
                        ),
                    )
                }
                // For example, "a, , b " gives ["a", "b"]. setTags runs even when the list is
                // empty.
                val tagNames = current.tagsText.split(",").map { it.trim() }.filter { it.isNotBlank() }
                CustomerRepository.setTags(db, companyId, ContactKind.CUSTOMER, saved.id, tagNames)
                // Keeping the returned id and number means a second save updates this customer
                // instead of creating another one.
                _state.value = _state.value.copy(
                    saving = false,
                    saved = true,
                    customerId = saved.id,
                    customerNumber = saved.customerNumber,
                )
            }
            is Outcome.Failure -> _state.value = _state.value.copy(saving = false, error = result.error)
        }
    }

    /**
     * This clears only the error and leaves all the input fields as they are.
     */
    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }
}
