package de.jalletix.domain.contacts.demo

import de.jalletix.domain.contacts.TaxHandling
import kotlinx.datetime.LocalDate

internal data class DemoCustomerDef(
    val number: String,
    val name: String,
    val street: String,
    val city: String,
    val postalCode: String,
    val vatId: String?,
    val paymentTermsDays: Int,
    val taxHandling: TaxHandling,
    val leitwegId: String? = null,
    val contactName: String,
    val contactEmail: String? = null,
    val note: Pair<String, LocalDate>? = null,
)
