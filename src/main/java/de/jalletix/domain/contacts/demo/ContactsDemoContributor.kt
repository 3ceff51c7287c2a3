package de.jalletix.domain.contacts.demo

import de.jalletix.core.money.VatRate
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactNumberingService
import de.jalletix.domain.contacts.ContactPersonInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.SupplierDraft
import de.jalletix.domain.contacts.SupplierRepository
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Instant

/** Seeds demo customers and suppliers incl. a public-sector customer. Idempotent. */
class ContactsDemoContributor : DemoContributor {
    override val order: Int = 10

    override suspend fun seed(ctx: DemoContext) {
        val db = ctx.db
        val cid = ctx.companyId
        // Honour the deterministic demo numbers (K-10024, K-10031, ...).
        // insert() takes the number as given; the next sequence base is set after seeding.
        customers.forEach { def ->
            if (CustomerRepository.getByNumber(db, cid, def.number) != null) return@forEach
            val customer = CustomerRepository.insert(
                db,
                draft = CustomerDraft(
                    cid,
                    ContactType.COMPANY,
                    def.name,
                    null,
                    null,
                    AddressInput(def.street, postalCode = def.postalCode, city = def.city),
                    null,
                    def.contactEmail,
                    null,
                    null,
                    def.vatId,
                    null,
                    paymentTermsDays = def.paymentTermsDays,
                    taxHandling = def.taxHandling,
                    leitwegId = def.leitwegId,
                    notes = null,
                ),
                customerNumber = def.number,
                now = ctx.now,
            )
            CustomerRepository.addContactPerson(
                db,
                ownerType = ContactKind.CUSTOMER,
                ownerId = customer,
                input = ContactPersonInput(name = def.contactName, email = def.contactEmail),
            )
            def.note?.let { (text, date) ->
                CustomerRepository.addNote(db, cid, customer, text, date.atStartOfDayInstant())
            }
        }

        // Skip past the deterministic numbers so the next auto-assigned customer
        // (K-10051) and the next supplier (L-70036) don't collide with the seeds.
        ContactNumberingService.setNextNumber(
            db, cid, ContactKind.CUSTOMER, 10051,
        )

        suppliers.forEach { def ->
            if (SupplierRepository.getByNumber(db, cid, def.number) != null) return@forEach
            val expenseAccount = SupplierRepository.expenseAccountOptions(db, cid)
                .firstOrNull { it.number == def.expenseAccountNumber }?.id
            val vstCode = SupplierRepository.vstTaxCodeOptions(db, cid)
                .firstOrNull { it.rate == VatRate.ofInt(19) }?.id
            SupplierRepository.insert(
                db,
                draft = SupplierDraft(
                    cid,
                    def.name,
                    AddressInput(
                        "Industriestraße 1",
                        postalCode = def.postalCode,
                        city = def.city,
                        countryCode = def.countryCode,
                    ),
                    null,
                    null,
                    null,
                    def.vatId,
                    null,
                    def.countryCode,
                    defaultExpenseAccountId = expenseAccount,
                    vatDefaultTaxCodeId = vstCode.takeIf { def.countryCode == "DE" },
                ),
                supplierNumber = def.number,
                now = ctx.now,
            )
        }
        ContactNumberingService.setNextNumber(
            db, cid, ContactKind.SUPPLIER, 70036,
        )
    }

    private fun LocalDate.atStartOfDayInstant(): Instant = atStartOfDayIn(TimeZone.UTC)

    private data class DemoSupplierDef(
        val number: String,
        val name: String,
        val city: String,
        val postalCode: String,
        val countryCode: String,
        val vatId: String?,
        val expenseAccountNumber: String,
    )

    private val customers = listOf(
        DemoCustomerDef("K-10024", "Hofmann Bau GmbH", "Karl-Liebknecht-Str. 118", "Leipzig", "04275", "DE284551903", 14, TaxHandling.STANDARD, contactName = "Jonas Hofmann", contactEmail = "j.hofmann@hofmann-bau.de", note = "Baustelle Connewitz, Zugang über Hof" to LocalDate(2026, 7, 2)),
        DemoCustomerDef("K-10031", "Stadtwerke Lindenau", "Georg-Schwarz-Str. 41", "Lindenau", "04177", "DE141330218", 30, TaxHandling.PUBLIC_XRECHNUNG, leitwegId = "14-0512-83", contactName = "Einkauf"),
        DemoCustomerDef("K-10012", "Kaiser & Partner mbB", "Nikolaistraße 27", "Leipzig", "04109", "DE298004115", 14, TaxHandling.STANDARD, contactName = "Dr. Petra Kaiser", contactEmail = "buchhaltung@kaiser-partner.de"),
        DemoCustomerDef("K-10040", "Meyer Immobilien KG", "Rathausstraße 14", "Markkleeberg", "04416", "DE277410036", 14, TaxHandling.STANDARD, contactName = "Sabine Meyer", contactEmail = "verwaltung@meyer-immo.de"),
        DemoCustomerDef("K-10044", "Weber Elektrotechnik", "Leipziger Str. 62", "Halle (Saale)", "06108", "DE309118552", 14, TaxHandling.REVERSE_CHARGE, contactName = "Tobias Weber", contactEmail = "info@weber-et.de"),
        DemoCustomerDef("K-10047", "Café Sonnenseite", "Peterssteinweg 9", "Leipzig", "04107", null, 14, TaxHandling.STANDARD, contactName = "Mira Schulz", contactEmail = "hallo@cafe-sonnenseite.de"),
        DemoCustomerDef("K-10050", "Atelier Nordlicht", "Kurt-Eisner-Str. 33", "Leipzig", "04275", "DE322009871", 14, TaxHandling.STANDARD, contactName = "Lena Voigt", contactEmail = "studio@nordlicht.de"),
        DemoCustomerDef("K-10009", "Praxis Dr. Lehmann", "Könneritzstr. 41", "Leipzig", "04229", null, 14, TaxHandling.STANDARD, contactName = "Dr. Anja Lehmann", contactEmail = "praxis@dr-lehmann.de"),
        DemoCustomerDef("K-10019", "Brandt Logistik GmbH", "Hallesche Str. 77", "Schkeuditz", "04435", "DE190552774", 14, TaxHandling.STANDARD, contactName = "Kai Brandt", contactEmail = "rechnung@brandt-log.de"),
    )

    private val suppliers = listOf(
        DemoSupplierDef("L-70011", "Elektro-Großhandel Sachsen GmbH", "Leipzig", "04129", "DE", "DE141882037", "3400"),
        DemoSupplierDef("L-70014", "Würth Handelsgesellschaft", "Künzelsau", "74653", "DE", "DE146223110", "3400"),
        DemoSupplierDef("L-70020", "Telekom Deutschland GmbH", "Bonn", "53111", "DE", "DE814645262", "4920"),
        DemoSupplierDef("L-70023", "Adobe Systems Software Ltd.", "Dublin", "D02", "IE", "IE6364992H", "4806"),
        DemoSupplierDef("L-70031", "Autohaus Pleißental", "Markkleeberg", "04416", "DE", "DE231118904", "4540"),
        DemoSupplierDef("L-70035", "Bauhaus GmbH & Co. KG", "Leipzig", "04159", "DE", "DE811142339", "3400"),
    )
}
