package de.jalletix.domain.banking

/** Details-Prefix der OVERPAYMENT-Justierung. */
const val OVERPAYMENT_DETAILS_PREFIX = "OVERPAYMENT:"

/** Details-Prefix der VAT_NEEDED-Justierung. */
const val VAT_NEEDED_DETAILS_PREFIX = "VAT_NEEDED:"

/**
 * File-private, unlike the two public details prefixes above.
 */
private const val CREDIT_ITEM_NOTE = "OPEN_ITEM:"
