/*
 * Holds every field of the customer editor form as one immutable snapshot, with free-text inputs
 * such as payment terms and tags kept as raw strings so that partly typed values survive until
 * save converts them. The view model replaces the whole snapshot on each change.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.core.error.AppError
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.DuplicateCandidate
import de.jalletix.domain.contacts.TaxHandling

/**
 * A fresh instance means a new customer: loading is on, the type is company, the country is "DE"
 * and the payment terms are "14".
 */
data class CustomerEditorUiState(
    val loading: Boolean = true,
    val customerId: String? = null,
    val customerNumber: String? = null,
    val type: ContactType = ContactType.COMPANY,
    val companyName: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val street: String = "",
    val postalCode: String = "",
    val city: String = "",
    val countryCode: String = "DE",
    val email: String = "",
    val phone: String = "",
    val website: String = "",
    val vatId: String = "",
    val taxNumber: String = "",
    val paymentTermsDaysText: String = "14",
    val taxHandling: TaxHandling = TaxHandling.STANDARD,
    val leitwegId: String = "",
    val contactPersonName: String = "",
    val contactPersonEmail: String = "",
    val tagsText: String = "",
    val notes: String = "",
    val duplicates: List<DuplicateCandidate> = emptyList(),
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: AppError? = null,
) {
    /**
     * A null id means the customer has not been saved yet.
     */
    val isNew: Boolean get() = customerId == null
    /**
     * Company type shows only companyName; otherwise blank name parts are dropped, so firstName ""
     * and lastName "Meyer" give "Meyer", not " Meyer".
     */
    val displayName: String get() = if (type == ContactType.COMPANY) companyName
        else listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
}
