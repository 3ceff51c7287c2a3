package de.jalletix.domain.settings

import de.jalletix.data.Company
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.company.CompanySettingsRepository
import kotlin.time.Instant

/**
 * Unternehmensprofil speichern: schreibt das ganze Profil samt
 * Handelsregister und stempelt [now] als `updated_at`.
 */
fun writeCompany(db: JalleTixDatabase, c: Company, now: Instant) {
    // Every profile field is passed from c, so any value left unchanged in c is written back as it
    // is. The commercial register is not a parameter here; the update below writes it for the same
    // id, so both writes must use c.id. All of these writes stamp only now as updated_at.
    CompanySettingsRepository.updateProfile(
        db = db,
        id = c.id,
        name = c.name,
        legalName = c.legal_name,
        legalForm = c.legal_form,
        contactPerson = c.owner_contact_person,
        street = c.street,
        postalCode = c.postal_code,
        city = c.city,
        countryCode = c.country_code,
        email = c.email,
        phone = c.phone,
        website = c.website,
        taxNumber = c.tax_number,
        vatId = c.vat_id,
        businessId = c.business_id,
        taxOffice = c.tax_office,
        iban = c.iban,
        bic = c.bic,
        bankName = c.bank_name,
        logoPath = c.logo_path,
        pdfTemplate = c.pdf_template,
        vatLiable = c.vat_liable,
        kleinunternehmer = c.kleinunternehmer,
        vatPeriodBasis = c.vat_period_basis,
        defaultPaymentTermDays = c.default_payment_term_days,
        defaultInvoicePrefix = c.default_invoice_prefix,
        defaultQuotePrefix = c.default_quote_prefix,
        taxAdviserName = c.tax_adviser_name,
        taxAdviserEmail = c.tax_adviser_email,
        datevConsultantNumber = c.datev_consultant_number,
        datevClientNumber = c.datev_client_number,
        updatedAt = now,
    )
    // Handelsregister wird in derselben Speicher-Aktion mitgeführt
    // (separates UPDATE, da es nicht Teil von updateProfile ist).
    db.companyQueries.updateCompanyCommercialRegister(c.commercial_register, id = c.id)
}
