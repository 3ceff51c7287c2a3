package de.jalletix.app.screens.accounting

import de.jalletix.core.ids.IdGenerator
import de.jalletix.domain.accounting.PartnerType

/** UI model for one line in the booking editor. */
data class BookingLineUi(
    val key: String = IdGenerator.newId(),
    val accountId: String? = null,
    val taxCodeId: String? = null,
    val debit: String = "",
    val credit: String = "",
    val partnerType: PartnerType? = null,
    val partnerId: String? = null,
    val autoTaxFor: String? = null,
)
