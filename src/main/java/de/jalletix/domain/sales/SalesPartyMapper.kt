/*
 * Turns stored company and customer records into invoice parties: the company becomes the seller,
 * and the customer becomes the buyer, with its billing address read from the database. When no
 * customer exists yet, a placeholder buyer is used instead. Missing optional values fall back to
 * defaults rather than failing.
 */
package de.jalletix.domain.sales

import de.jalletix.data.Company
import de.jalletix.data.Customer
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PartyContact

/** Mappt Company → Seller-Party, Customer → Buyer-Party. */
object SalesPartyMapper {

    /**
     * The contact name falls back to the legal name when the owner contact person is null or
     * blank. A blank business ID becomes a null registration ID. The company email fills both the
     * contact and the party email.
     */
    fun seller(company: Company): Party = Party(
        name = company.legal_name,
        address = Address(
            street = company.street,
            postalCode = company.postal_code,
            city = company.city,
            countryCode = company.country_code,
        ),
        vatId = company.vat_id,
        taxNumber = company.tax_number,
        contact = PartyContact(
            name = company.owner_contact_person?.takeIf { it.isNotBlank() } ?: company.legal_name,
            phone = company.phone,
            email = company.email,
        ),
        email = company.email,
        registrationId = company.business_id?.takeIf { it.isNotBlank() },
    )

    fun buyer(db: JalleTixDatabase, customer: Customer): Party {
        // The address is looked up only when a billing address ID is set. An ID without a matching
        // row also yields null.
        val billing = customer.billing_address_id
            ?.let { db.contactsQueries.selectAddressById(it).executeAsOneOrNull() }
        // Only a null company name falls through, so a blank company name is kept. Otherwise the
        // non-null name parts are joined, e.g. "Anna" plus null gives "Anna", and an empty result
        // becomes "Kunde".
        val name = customer.company_name
            ?: listOfNotNull(customer.first_name, customer.last_name).joinToString(" ").ifBlank { "Kunde" }
        return Party(
            name = name,
            address = billing?.let {
                // Without a billing address, street, postal code and city are empty strings, but
                // the customer's country code is still carried over.
                Address(
                    street = it.street,
                    postalCode = it.postal_code,
                    city = it.city,
                    countryCode = it.country_code,
                    addressLine2 = it.address_line2,
                )
            } ?: Address(street = "", postalCode = "", city = "", countryCode = customer.country_code),
            vatId = customer.vat_id,
            taxNumber = customer.tax_number,
            email = customer.email,
            leitwegId = customer.leitweg_id,
            contact = PartyContact(
                name = listOfNotNull(customer.first_name, customer.last_name).joinToString(" ").takeIf { it.isNotBlank() },
                phone = customer.phone,
                email = customer.email,
            ),
        )
    }

    /** Platzhalter-Käufer, wenn noch kein Kunde gewählt wurde. */
    fun placeholderBuyer(name: String = "Kunde wählen…"): Party =
        Party(name = name, address = Address(street = "", postalCode = "", city = "", countryCode = "DE"))
}
