/*
 * Tests the customer repository and the services around it. It covers number assignment on create,
 * duplicate hints, contact persons, tags, notes, validated updates, archiving, and the customer
 * timeline with its key figures. Sales documents for the timeline are inserted straight into the
 * sales table, so the timeline is tested without the sales use cases. Each test runs on its own
 * CompanyTestDb.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Money
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.domain.catalog.CompanyTestDb
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class CustomersTest {
    private val t = CompanyTestDb()

    @AfterTest
    fun close() = t.close()

    /**
     * Every draft is a company customer at the same address; only the name, e-mail and VAT id
     * vary.
     */
    private fun draft(name: String, email: String? = null, vatId: String? = null) = CustomerDraft(
        t.companyId, ContactType.COMPANY, name, null, null,
        AddressInput("Karl-Liebknecht-Str. 118", postalCode = "04275", city = "Leipzig"), null,
        email, null, null, vatId, null,
    )

    /**
     * Fails the test unless the repository returns the created customer.
     */
    private fun create(d: CustomerDraft): Customer = assertIs<Outcome.Success<Customer>>(CustomerRepository.create(t.db, d, "local", t.now)).value

    @Test
    fun `customers get running numbers, and an invalid draft takes none`() {
        // Three drafts are refused: one with a malformed e-mail, one with a blank name, and one
        // with public XRechnung handling on this helper's data. None of them uses up a number, so
        // the first valid customer gets K-00001.
        assertIs<Outcome.Failure>(CustomerRepository.create(t.db, draft("Hofmann Bau GmbH", email = "kein-mail"), "local", t.now))
        assertIs<Outcome.Failure>(CustomerRepository.create(t.db, draft(" "), "local", t.now))
        assertIs<Outcome.Failure>(CustomerRepository.create(t.db, draft("Stadtwerke").copy(taxHandling = TaxHandling.PUBLIC_XRECHNUNG), "local", t.now))
        val first = create(draft("Hofmann Bau GmbH"))
        // From here the counter stands at 10051, so the next customer gets K-10051.
        ContactNumberingService.setNextNumber(t.db, t.companyId, ContactKind.CUSTOMER, 10051)
        val second = create(draft("Kaiser & Partner mbB"))
        assertEquals(listOf("K-00001", "K-10051"), listOf(first.customerNumber, second.customerNumber))
        assertEquals("Leipzig", first.billingAddress?.city)
    }

    @Test
    fun `a duplicate hint appears for a near-identical customer but not for the customer itself`() {
        val hofmann = create(draft("Hofmann Bau GmbH", email = "j.hofmann@hofmann-bau.de"))
        create(draft("Kaiser & Partner mbB"))

        // The query name differs from the first customer's by one letter and lacks the legal form,
        // and it is hinted as a similar name; the second customer is not hinted.
        val hints = CustomerDuplicateDetector.findDuplicates(t.db, t.companyId, "Hoffmann Bau", null, null, null)
        assertEquals(listOf(hofmann.id to "Ähnlicher Name"), hints.map { it.id to it.reason })
        // The e-mail comparison ignores case.
        val byEmail = CustomerDuplicateDetector.findDuplicates(t.db, t.companyId, "Anderer Name", "J.Hofmann@Hofmann-Bau.de", null, null)
        assertEquals("Gleiche E-Mail-Adresse", byEmail.single().reason)
        // excludeId keeps the customer under edit out of its own hints.
        assertEquals(emptyList(), CustomerDuplicateDetector.findDuplicates(t.db, t.companyId, "Hofmann Bau GmbH", null, null, null, excludeId = hofmann.id))
    }

    /**
     * Decodes a stored cent amount, so 17250 becomes 172,50.
     */
    private fun cents(value: Long): Money = MoneyCentsAdapter.decode(value)

    /**
     * Inserts a sales document row directly, with net 150,00, tax 22,50, total and payable 172,50,
     * and nothing paid. Only the customer, type, status and number vary.
     */
    private fun invoice(customerId: String, status: String, number: String?, docType: String = "RECHNUNG") = t.db.salesQueries.insertSalesDocument(
        id = IdGenerator.newId(), company_id = t.companyId, doc_type = docType, status = status, number = number,
        issue_date = LocalDate(2026, 3, 2), service_period_from = null, service_period_to = null,
        due_date = LocalDate(2026, 3, 16), valid_until = null, customer_id = customerId, currency = "EUR",
        export_format = "PDF", pdf_template = null, buyer_reference = null, leitweg_id = null,
        subtotal_net_cents = cents(15000), tax_total_cents = cents(2250), grand_total_cents = cents(17250),
        prepaid_cents = cents(0), due_payable_cents = cents(17250), paid_cents = cents(0),
        source_document_id = null, corrects_document_id = null, parent_order_id = null,
        billed_in_document_id = null, dunning_level = null, dunning_fee_cents = null,
        recurring_template_id = null, snapshot_json = null, hash = null, notes = null, reason = null,
        source_document_ids_json = null, document_discount_percent = null, credited_cents = cents(0),
        storno_of_document_id = null, created_at = t.now, updated_at = t.now, finalized_at = null,
        sent_at = null, sent_manually = false,
    )

    @Test
    fun `a customer keeps contact persons, tags and notes, shows them in the timeline, and is archived and restored`() {
        val c = create(draft("Atelier Nordlicht"))
        CustomerRepository.replaceContactPersons(t.db, ContactKind.CUSTOMER, c.id, listOf(ContactPersonInput("Lena Voigt", email = "studio@nordlicht.de")))
        // " B2B" is trimmed and the empty tag is dropped, so the company ends up with exactly two
        // tags.
        CustomerRepository.setTags(t.db, t.companyId, ContactKind.CUSTOMER, c.id, listOf("Stammkunde", " B2B", ""))
        // Setting tags replaces the customer's list. Stammkunde stays in the company's tags even
        // though no customer uses it any more.
        CustomerRepository.setTags(t.db, t.companyId, ContactKind.CUSTOMER, c.id, listOf("B2B"))
        CustomerRepository.addNote(t.db, t.companyId, c.id, "Zugang über Hof", t.now)
        // A null billing address in the update clears the stored address.
        val updated = CustomerRepository.updateValidated(t.db, c.id, draft("Atelier Nordlicht KG").copy(billingAddress = null), "local", t.now)
        assertNull(assertIs<Outcome.Success<Customer>>(updated).value.billingAddress)

        assertEquals(listOf("Lena Voigt"), CustomerRepository.contactPersons(t.db, ContactKind.CUSTOMER, c.id).map { it.name })
        assertEquals(listOf("B2B"), CustomerRepository.tagsFor(t.db, ContactKind.CUSTOMER, c.id).map { it.name })
        assertEquals(2, CustomerRepository.allTags(t.db, t.companyId).size)
        invoice(c.id, "FINALIZED", "RE-2026-0001")
        invoice(c.id, "DRAFT", null)
        invoice(c.id, "FINALIZED", "GS-2026-0001", docType = "GUTSCHRIFT")
        val timeline = CustomerTimelineQuery.forCustomer(t.db, t.companyId, c.id)
        assertEquals("Zugang über Hof", timeline.filterIsInstance<TimelineEvent.NoteEvent>().single().note.body)
        // The draft shows in the timeline as well, next to the invoice and the credit note.
        assertEquals(3, timeline.filterIsInstance<TimelineEvent.DocumentEvent>().size)
        // Revenue is the invoice's 150,00 net minus the credit note's 150,00, which gives 0, and
        // the draft adds to neither figure.
        val kpis = CustomerTimelineQuery.kpis(timeline, 2026)
        // The credit note takes its net off the revenue; only the invoice is open.
        assertEquals(listOf(cents(0), cents(17250)), listOf(kpis.revenueNet, kpis.open))

        CustomerRepository.archive(t.db, t.companyId, c.id, "local", t.now)
        // An archived customer drops out of the active count and the search.
        assertEquals(0L, CustomerRepository.count(t.db, t.companyId, false, "nordlicht"))
        assertEquals(1L, CustomerRepository.count(t.db, t.companyId, true, null))
        CustomerRepository.restore(t.db, t.companyId, c.id, "local", t.now)
        // After restore the customer is found again, and the search text still matches the renamed
        // customer.
        assertEquals(listOf(c.id), CustomerRepository.page(t.db, t.companyId, false, "Nordlicht", 50, 0).map { it.id })
    }
}
