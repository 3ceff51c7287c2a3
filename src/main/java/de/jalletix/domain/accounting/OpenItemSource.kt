package de.jalletix.domain.accounting

/** What an open item is based on. */
sealed interface OpenItemSource {
    /** An invoiced sales document. */
    data class SalesDocument(val id: String) : OpenItemSource

    /** An incoming supplier invoice. */
    data class IncomingInvoice(val id: String) : OpenItemSource

    /** A credit owed to a customer. */
    data class CustomerCredit(val customerId: String) : OpenItemSource
}
