/*
 * Tests the contacts CSV import. parseFile decodes the bytes and splits the rows, a suggested
 * mapping ties headers to fields, and the customer or supplier preview checks each row. The
 * matching commit call then writes the valid rows, skipping duplicates of stored contacts when
 * asked to. Each test runs on its own CompanyTestDb.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.error.Outcome
import de.jalletix.domain.catalog.CompanyTestDb
import de.jalletix.domain.contacts.csv.ContactsCsvImportUseCase
import de.jalletix.domain.contacts.csv.ParsedCsv
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ContactsCsvImportTest {
    private val t = CompanyTestDb()
    private val useCase = ContactsCsvImportUseCase()

    @AfterTest
    fun close() = t.close()

    /**
     * The text is encoded as ISO-8859-1, so umlauts and the middle dot become single bytes and the
     * parser has to recognise that encoding.
     */
    private fun parse(csv: String): ParsedCsv = assertIs<Outcome.Success<ParsedCsv>>(useCase.parseFile(csv.toByteArray(Charsets.ISO_8859_1))).value

    @Test
    fun `a file of three customers with one bad row imports two and reports the third`() {
        val parsed = parse(
            "Kundennr,Firma,Straße,PLZ,Ort,E-Mail,Steuer,Ansprechpartner\n" +
                "K-2001,Hofmann Bau GmbH,Karl-Liebknecht-Str. 118,04275,Leipzig,j.hofmann@hofmann-bau.de,,Jonas Hofmann\n" +
                ",,Nikolaistraße 27,04109,Leipzig,info@example.de,,\n" +
                "K-2001,Stadtwerke Lindenau,,,Lindenau,,Öffentlich · XRechnung,\n",
        )
        // The encoding is detected from the bytes alone, since the call does not name it.
        assertEquals("ISO-8859-1", parsed.encoding)
        val preview = useCase.buildCustomerPreview(t.db, t.companyId, parsed, useCase.suggestCustomerMapping(parsed.headers))
        // The second row has no number and no company name, so it fails with "Name fehlt", while
        // the other two pass.
        assertEquals(listOf(emptyList(), listOf("Name fehlt"), emptyList()), preview.map { it.errors })
        // The text in the Steuer column maps to PUBLIC_XRECHNUNG.
        assertEquals(TaxHandling.PUBLIC_XRECHNUNG, preview[2].taxHandling)

        val imported = useCase.commitCustomers(t.db, t.companyId, "local", preview, skipDuplicates = true, now = t.now)
        assertEquals(2, assertIs<Outcome.Success<Int>>(imported).value)
        val customers = CustomerRepository.page(t.db, t.companyId, false, null, 50, 0).associateBy { it.companyName }
        val hofmann = customers.getValue("Hofmann Bau GmbH")
        assertEquals("K-2001", hofmann.customerNumber)
        // The postal code keeps its leading zero, so it is treated as text.
        assertEquals("04275", hofmann.billingAddress?.postalCode)
        // The Ansprechpartner column becomes a contact person of the customer.
        assertEquals(listOf("Jonas Hofmann"), CustomerRepository.contactPersons(t.db, ContactKind.CUSTOMER, hofmann.id).map { it.name })
        // The second K-2001 is taken by then, so the row gets the next running number.
        assertEquals("K-00001", customers.getValue("Stadtwerke Lindenau").customerNumber)

        // Imported again, every row is a duplicate now and nothing is left to import.
        val again = useCase.buildCustomerPreview(t.db, t.companyId, parsed, useCase.suggestCustomerMapping(parsed.headers))
        // Only the two imported rows are valid, and both now match stored customers.
        assertEquals(listOf(true, true), again.filter { it.isValid }.map { it.isDuplicate })
        assertIs<Outcome.Failure>(useCase.commitCustomers(t.db, t.companyId, "local", again, true, t.now))
    }

    @Test
    fun `suppliers import with their bank details, and a file without data rows is refused`() {
        // The header is followed only by an empty line, so there are no data rows.
        assertIs<Outcome.Failure>(useCase.parseFile("Name;IBAN\n\n".toByteArray()))
        // The file is semicolon-delimited, with the delimiter inside a quoted name.
        val parsed = parse("Name;IBAN;BIC;Zahlungsziel\n\"Würth; Handel\";DE89370400440532013000;COBADEFFXXX;30\n")
        val preview = useCase.buildSupplierPreview(t.db, t.companyId, parsed, useCase.suggestSupplierMapping(parsed.headers))
        assertEquals(1, assertIs<Outcome.Success<Int>>(useCase.commitSuppliers(t.db, t.companyId, "local", preview, true, t.now)).value)
        val supplier = SupplierRepository.page(t.db, t.companyId, false, null, 50, 0).single()
        assertEquals(listOf("Würth; Handel", "DE89370400440532013000", "COBADEFFXXX"), listOf(supplier.name, supplier.iban, supplier.bic))
        // Zahlungsziel maps to the payment terms in days.
        assertEquals(30, supplier.paymentTermsDays)
    }
}
