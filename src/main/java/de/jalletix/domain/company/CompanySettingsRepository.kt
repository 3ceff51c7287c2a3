/*
 * Reads and writes one company's master data and its operational settings on a database the caller
 * has already opened; the object keeps no state of its own. Each method hands its arguments
 * straight to a single query on `db.companyQueries`. `getCompany` insists on a matching company
 * row, while `getSettings` allows the settings row to be absent. The two writers cover separate
 * data: `updateProfile` writes the master-data fields, and `upsertSettings` writes the operational
 * settings.
 */
package de.jalletix.domain.company

import de.jalletix.data.Company
import de.jalletix.data.Company_settings
import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Instant

/**
 * Company master data and the per-company `company_settings`, read and written on an already
 * opened [JalleTixDatabase].
 */
object CompanySettingsRepository {

    /**
     * `executeAsOne` throws if no company has this id, so callers must pass an existing id.
     */
    fun getCompany(db: JalleTixDatabase, companyId: String): Company =
        db.companyQueries.selectCompanyById(companyId).executeAsOne()

    /**
     * Returns null when the company has no settings row yet, unlike `getCompany`.
     */
    fun getSettings(db: JalleTixDatabase, companyId: String): Company_settings? =
        db.companyQueries.selectCompanySettings(companyId).executeAsOneOrNull()

    /** Saves the full master data of a company. */
    fun updateProfile(
        db: JalleTixDatabase,
        companyId: String,
        name: String,
        legalName: String,
        legalForm: String?,
        ownerContactPerson: String?,
        street: String,
        postalCode: String,
        city: String,
        countryCode: String,
        email: String?,
        phone: String?,
        website: String?,
        taxNumber: String?,
        vatId: String?,
        businessId: String?,
        taxOffice: String?,
        iban: String?,
        bic: String?,
        bankName: String?,
        logoPath: String?,
        pdfTemplate: String,
        vatLiable: Boolean,
        kleinunternehmer: Boolean,
        vatPeriodBasis: String,
        defaultPaymentTermDays: Long,
        defaultInvoicePrefix: String,
        defaultQuotePrefix: String,
        taxAdviserName: String?,
        taxAdviserEmail: String?,
        datevConsultantNumber: String?,
        datevClientNumber: String?,
        now: Instant,
    ) {
        // Arguments are positional and many share the type `String?`, so a swapped pair still
        // compiles but writes values into the wrong columns; `companyId` goes last, after `now`.
        db.companyQueries.updateCompanySettingsFields(
            name, legalName, legalForm, ownerContactPerson, street, postalCode, city, countryCode,
            email, phone, website, taxNumber, vatId, businessId, taxOffice, iban, bic, bankName, logoPath,
            pdfTemplate, vatLiable, kleinunternehmer, vatPeriodBasis, defaultPaymentTermDays,
            defaultInvoicePrefix, defaultQuotePrefix, taxAdviserName, taxAdviserEmail, datevConsultantNumber,
            datevClientNumber, now, companyId,
        )
    }

    /**
     * Writes the operational settings, upserting the row.
     */
    fun upsertSettings(
        db: JalleTixDatabase,
        companyId: String,
        fiscalYearStartMonth: Long,
        ustvaInterval: String,
        backupOnClose: Boolean,
        backupInterval: String,
        backupFolder: String?,
        backupRetentionCount: Long,
        language: String,
        now: Instant,
    ) {
        // Here `companyId` comes first, unlike the profile update, and the order must match the
        // query's parameters.
        db.companyQueries.upsertCompanySettings(
            companyId, fiscalYearStartMonth, ustvaInterval, backupOnClose, backupInterval,
            backupFolder, backupRetentionCount, language, now,
        )
    }
}
