package de.jalletix.domain.accounting

/** Partei eines offenen Postens. */
enum class OpenItemPartyType { CUSTOMER, SUPPLIER }
