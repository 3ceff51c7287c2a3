/*
 * Resolves a sales document to an invoice document. A stored snapshot is decoded when present;
 * otherwise the document is assembled from the current company, customer and corrected-document
 * data in the database.
 */
package de.jalletix.domain.sales

import de.jalletix.data.Company
import de.jalletix.data.Customer
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.Party

/**
 * Löst einen [SalesDocument] zu einem [InvoiceDocument] auf: ein vorhandener
 * [SalesDocument.snapshotJson] wird bevorzugt, sonst wird der Beleg aus den aktuellen
 * Firmen-/Kundendaten aufgebaut.
 */
class SalesRenderService(private val session: CompanySession) {
    fun render(doc: SalesDocument): InvoiceDocument {
        // Returns early, so a snapshotted document never reads the database and ignores any later
        // changes to company or customer data.
        doc.snapshotJson?.let { return SalesSnapshotCodec.decode(it) }
        val db: JalleTixDatabase = session.requireDb()
        val company: Company = CompanySettingsRepository.getCompany(db, doc.companyId)
        val seller: Party = SalesPartyMapper.seller(company)
        // A null customer ID, or an ID with no matching row, leads to the placeholder buyer.
        val customer: Customer? = doc.customerId
            ?.let { db.contactsQueries.selectCustomerById(it).executeAsOneOrNull() }
        val buyer: Party = customer?.let { SalesPartyMapper.buyer(db, it) }
            ?: SalesPartyMapper.placeholderBuyer()
        // For a correction, the corrected header supplies the preceding invoice number and date.
        // Both stay null when the header is not found.
        val corrected = doc.correctsDocumentId?.let { id -> SalesRepository.findHeaderById(db, id) }
        return SalesInvoiceDocumentMapper.build(
            doc = doc,
            seller = seller,
            buyer = buyer,
            company = company,
            precedingInvoiceNumber = corrected?.number,
            precedingInvoiceDate = corrected?.issueDate,
            correctionReason = doc.reason,
        )
    }
}
