/*
 * Holds one journal entry as display strings, plus the raw Money amount, a review flag and a tone
 * for the status label.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.core.money.Money
import de.jalletix.ui.components.RdTone
import kotlinx.datetime.LocalDate

data class JournalRow(
    val id: String,
    val date: String,
    val dateSort: LocalDate? = null,
    val document: String,
    val text: String,
    val debitAccount: String,
    val creditAccount: String,
    val taxLabel: String,
    val amount: Money,
    val amountLabel: String,
    val statusLabel: String,
    val statusTone: RdTone,
    val reviewed: Boolean,
)
