/*
 * Holds the booking editor's screen state, deriving totals, balance, status chip label and title
 * from status, isNew and the lines on each read.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.core.money.Money
import de.jalletix.data.Account
import de.jalletix.data.Document
import de.jalletix.data.Tax_code

data class BookingEditorUiState(
    val loading: Boolean = true,
    val entryId: String? = null,
    val isNew: Boolean = true,
    val status: String = "DRAFT",
    val reversesEntryId: String? = null,
    val reversedByEntryId: String? = null,
    val bookingDate: String = "",
    val documentDate: String = "",
    val reference: String = "",
    val description: String = "",
    val lines: List<BookingLineUi> = listOf(BookingLineUi(), BookingLineUi()),
    val accounts: List<Account> = emptyList(),
    val taxCodes: List<Tax_code> = emptyList(),
    val documents: List<Document> = emptyList(),
    val auditEntries: List<AuditEntryUi> = emptyList(),
    val stornoConfirmOpen: Boolean = false,
    val toast: String? = null,
) {
    /**
     * Any status other than DRAFT, unknown strings included, locks editing.
     */
    val editable: Boolean get() = status == "DRAFT"
    val locked: Boolean get() = !editable

    // Empty or unparsable amounts count as zero.
    private fun parse(s: String): Money = s.trim().takeIf { it.isNotEmpty() }
        ?.let { runCatching { Money.parseGerman(it) }.getOrNull() } ?: Money.zero()

    /**
     * Recomputed on every access by folding over all lines.
     */
    val debitTotal: Money get() = lines.fold(Money.zero()) { acc, l -> acc + parse(l.debit) }
    val creditTotal: Money get() = lines.fold(Money.zero()) { acc, l -> acc + parse(l.credit) }
    /**
     * Zero totals are not balanced, so the two default empty lines stay unbalanced.
     */
    val balanced: Boolean get() = debitTotal.isPositive && debitTotal == creditTotal

    /**
     * FINAL and REVERSED take precedence over isNew; only drafts use isNew to pick between the two
     * draft labels.
     */
    val chipLabel: String get() = when {
        status == "FINAL" -> accountingStrings.statusFinal
        status == "REVERSED" -> accountingStrings.statusReversed
        isNew -> accountingStrings.chipDraft
        else -> accountingStrings.statusDraft
    }

    /**
     * Saved entries fall back from reference to description to the first eight characters of
     * entryId, which is empty if entryId is null.
     */
    val title: String get() = if (isNew) accountingStrings.newBookingTitle
        else accountingStrings.bookingTitlePrefix + (reference.ifBlank { description.ifBlank { entryId.orEmpty().take(8) } })
}
