/*
 * Builds a customer's timeline from documents, payment allocations and notes, stamping each event
 * with an instant. kpis derives year figures from such a list without querying, so the timeline is
 * fetched once and reused.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.money.Money
import de.jalletix.data.db.JalleTixDatabase
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlin.math.roundToInt

/**
 * Zusammensetzung der Kunden-Timeline. Dokumente, Zahlungen und Notizen
 * werden nach Zeitpunkt absteigend sortiert geliefert.
 */
object CustomerTimelineQuery {

    /**
     * These types count as invoices in all three KPIs; GUTSCHRIFT is handled separately, and kpis
     * ignores any other type.
     */
    val INVOICE_TYPES = setOf("RECHNUNG", "ABSCHLAGSRECHNUNG", "SCHLUSSRECHNUNG")

    /**
     * Timeline eines Kunden, neueste zuerst.
     */
    fun forCustomer(
        db: JalleTixDatabase,
        companyId: String,
        customerId: String,
    ): List<TimelineEvent> {
        // A document has only a date, so it is placed at midnight UTC.
        val documents =
            db.contactsQueries.selectCustomerTimelineDocuments(customerId, companyId)
                .executeAsList().map { d ->
                    TimelineEvent.DocumentEvent(
                        documentId = d.id,
                        docType = d.doc_type,
                        number = d.number,
                        status = d.status,
                        issueDate = d.issue_date,
                        grandTotal = d.grand_total_cents,
                        netTotal = d.subtotal_net_cents,
                        paid = d.paid_cents,
                        at = d.issue_date.atStartOfDayIn(TimeZone.UTC),
                    )
                }
        // Payments also land at midnight UTC; paid_on must parse as an ISO yyyy-MM-dd date.
        val payments =
            db.contactsQueries.selectCustomerTimelinePayments(customerId, companyId)
                .executeAsList().map { p ->
                    TimelineEvent.PaymentEvent(
                        allocationId = p.id,
                        amount = p.amount_cents,
                        // Ohne Zahlungsdatum zählt der Datumsteil des Zuordnungszeitpunkts
                        at = (p.paid_on ?: p.allocated_at.toString().take(10))
                            .let { LocalDate.parse(it).atStartOfDayIn(TimeZone.UTC) },
                        invoiceNumber = p.doc_number,
                        invoiceIssueDate = p.issue_date,
                        invoiceDocType = p.doc_type,
                    )
                }
        val notes =
            CustomerRepository.notes(db, customerId).map { n -> TimelineEvent.NoteEvent(n, n.createdAt) }
        // The sort is stable, so a document and a payment dated the same day keep the document
        // first.
        return (documents + payments + notes).sortedByDescending { it.at }
    }

    /**
     * KPIs eines Kunden für das gegebene Jahr, aus seiner Timeline.
     * Storniert und Entwürfe zählen nicht; Gutschriften mindern den
     * Jahresumsatz; der offene Posten ist der noch nicht bezahlte
     * Rechnungsbetrag (nie negativ).
     */
    fun kpis(timeline: List<TimelineEvent>, year: Int): CustomerKpis {
        val docs = timeline.filterIsInstance<TimelineEvent.DocumentEvent>()
            .filter { it.number != null && it.status != "DRAFT" && it.status != "CANCELLED" }
        // Only revenue is limited to the year. Credit notes are subtracted by absolute value, so
        // invoice net 100 with a credit note of 30 or -30 gives 70.
        val revenue = docs.filter { it.issueDate.year == year }.fold(Money.ZERO_EUR) { acc, d ->
            when (d.docType) {
                in INVOICE_TYPES -> acc + d.netTotal
                "GUTSCHRIFT" -> acc - d.netTotal.abs()
                else -> acc
            }
        }
        // The open amount spans all years and skips PAID and CREDITED. Each invoice is clamped at
        // zero, so 119 due with 50 paid adds 69, while 100 with 120 paid adds 0.
        val open = docs.filter { it.docType in INVOICE_TYPES && it.status != "PAID" && it.status != "CREDITED" }
            .fold(Money.ZERO_EUR) { acc, d ->
                val left = d.grandTotal - d.paid
                acc + (if (left.isNegative) Money.ZERO_EUR else left)
            }
        // Days run from issue date to payment day, regardless of year or document status, and are
        // negative if the payment predates issue.
        val days = timeline.filterIsInstance<TimelineEvent.PaymentEvent>().mapNotNull { p ->
            val issued = p.invoiceIssueDate ?: return@mapNotNull null
            if (p.invoiceDocType in INVOICE_TYPES) {
                issued.daysUntil(p.at.toLocalDateTime(TimeZone.UTC).date)
            } else {
                null
            }
        }
        // roundToInt rounds halves up, so 10 and 15 days give 13.
        return CustomerKpis(revenue, open, if (days.isEmpty()) null else days.average().roundToInt())
    }
}
