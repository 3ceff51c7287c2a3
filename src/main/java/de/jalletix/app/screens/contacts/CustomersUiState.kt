package de.jalletix.app.screens.contacts

import de.jalletix.core.error.AppError
import de.jalletix.core.money.Money
import de.jalletix.domain.contacts.ContactPerson
import de.jalletix.domain.contacts.Customer
import de.jalletix.domain.contacts.CustomerNote
import de.jalletix.domain.contacts.Tag
import de.jalletix.domain.contacts.TimelineEvent

/** UI state for the customer list + customer detail pane. */
data class CustomersUiState(
    val loading: Boolean = true,
    val customers: List<Customer> = emptyList(),
    val openByCustomer: Map<String, Money> = emptyMap(),
    val query: String = "",
    val archivedTab: Boolean = false,
    val selectedId: String? = null,
    val selected: Customer? = null,
    val contactPersons: List<ContactPerson> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val timeline: List<TimelineEvent> = emptyList(),
    val notes: List<CustomerNote> = emptyList(),
    val newNoteText: String = "",
    val error: AppError? = null,
)
