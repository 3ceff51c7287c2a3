/*
 * Holds, for bank CSV rows, the column index of each field; a null index leaves that field
 * unmapped, and reference may name several columns.
 */
package de.jalletix.model.bank

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts a mapping that gives only some fields.
 */
@Serializable
data class CsvColumnMapping(
    val bookingDate: Int? = null,
    val valueDate: Int? = null,
    val counterpartyName: Int? = null,
    val counterpartyIban: Int? = null,
    val counterpartyBic: Int? = null,
    val reference: List<Int> = emptyList(),
    val amount: Int? = null,
    val debit: Int? = null,
    val credit: Int? = null,
    val debitCreditIndicator: Int? = null,
    val currency: Int? = null,
    val endToEndId: Int? = null,
    val mandateReference: Int? = null,
    val creditorId: Int? = null,
    val bookingText: Int? = null,
    val balanceAfter: Int? = null,
    val accountIban: Int? = null
)
