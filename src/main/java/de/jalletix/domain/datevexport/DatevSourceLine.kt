/*
 * Holds one booking line together with its entry's header fields, partner, account and document
 * numbers. Two computed properties derive the line's signed amount and whether its account counts
 * as a VAT account, the latter excluding the roles in the companion's set.
 */
package de.jalletix.domain.datevexport

import kotlinx.datetime.LocalDate

/**
 * Example: debitCents 0 and creditCents 1500 give signedCents -1500. A role of "VAT_INPUT_EUST"
 * starts with "VAT_" but yields isVatAccount false, and a null role also yields false.
 */
data class DatevSourceLine(
    val entryId: String,
    val bookingDate: LocalDate,
    val documentDate: LocalDate?,
    val description: String,
    val reference: String?,
    val sourceType: String?,
    val sourceId: String?,
    val reversesEntryId: String?,
    val lineId: String,
    val position: Int,
    val debitCents: Long,
    val creditCents: Long,
    val partnerType: String?,
    val partnerId: String?,
    val accountNumber: String,
    val accountRole: String?,
    val taxCode: String?,
    val buKey: String?,
    /** Belegnummer des Originaldokuments, nullable. */
    val salesDocumentNumber: String?,
    val incomingInvoiceNumber: String?,
) {
    /** Soll minus Haben. */
    val signedCents: Long get() = debitCents - creditCents

    /** Rolle beginnt mit "VAT_" und ist keine der CLEARING_ROLES. */
    val isVatAccount: Boolean
        get() = accountRole != null && accountRole.startsWith("VAT_") && accountRole !in CLEARING_ROLES

    companion object {
        /**
         * Every role here begins with "VAT_" but is excluded by isVatAccount, so adding a role to
         * this set removes it from that check.
         */
        val CLEARING_ROLES: Set<String> = setOf(
            "VAT_PREPAYMENT",
            "VAT_SPECIAL_PREPAYMENT",
            "VAT_INPUT_EUST",
        )
    }
}
