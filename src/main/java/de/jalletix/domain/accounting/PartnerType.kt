package de.jalletix.domain.accounting

/** Kind of business partner. */
enum class PartnerType { CUSTOMER, SUPPLIER }
