/*
 * Declares every text the company setup wizard shows, grouped by step: navigation, step headings,
 * field labels, option titles, validation messages and finishing texts. Most entries are fixed
 * strings. stepOfLabel and nextPreviewLabel instead build their text from arguments, so an
 * implementation formats them on each call.
 */
package de.jalletix.app.screens.company

interface CompanyStringsSpec {
    // Coach-Schritt
    fun stepOfLabel(step: Int, total: Int): String
    val wizardBack: String
    val wizardNext: String
    val wizardFinish: String

    // Schritt-Überschriften
    val stepFirma: String
    val stepSteuer: String
    val stepBuchhaltung: String
    val stepBank: String
    val stepDokumente: String
    val stepSteuerberatung: String
    val stepImport: String

    // Schritt 1 — Firma
    val fieldName: String
    val fieldLegalName: String
    val fieldLegalForm: String
    val fieldOwner: String
    val fieldStreet: String
    val fieldPostalCode: String
    val fieldCity: String
    val fieldCountry: String
    val fieldEmail: String
    val fieldPhone: String
    val fieldWebsite: String
    val logoDropZone: String

    // Schritt 2 — Steuer
    val fieldTaxNumber: String
    val fieldVatId: String
    val fieldTaxOffice: String
    val kleinunternehmerToggle: String
    val kleinunternehmerBanner: String
    val vatPeriodBasisLabel: String
    val vatPeriodBasisSoll: String
    val vatPeriodBasisIst: String
    val ustvaIntervalLabel: String
    val ustvaIntervalMonthly: String
    val ustvaIntervalQuarterly: String
    val ustvaIntervalYearly: String
    /**
     * Text for a rejected VAT ID. This interface only holds the message, not the check that
     * rejects it.
     */
    val vatIdInvalid: String

    // Schritt 3 — Buchhaltung
    val accountingModeLabel: String
    val accountingModeEuer: String
    val accountingModeBilanz: String
    val chartOfAccountsLabel: String
    val skr03Title: String
    val skr03Sub: String
    val skr04Title: String
    val skr04Sub: String
    val fiscalYearLabel: String
    val currencyLabel: String
    val accountingBanner: String

    // Schritt 4 — Bank
    val ibanInvalid: String
    val bicInvalid: String

    // Schritt 5 — Dokumente
    val invoicePrefixLabel: String
    val quotePrefixLabel: String
    /**
     * Declared as a function-typed property, not a function. An implementation supplies a lambda
     * that turns the preview value into the label text.
     */
    val nextPreviewLabel: (String) -> String
    val paymentTermLabel: String
    val pdfTemplateLabel: String
    val pdfTemplateModern: String
    val pdfTemplateKlassisch: String
    val pdfTemplateMinimal: String

    // Schritt 6 — Steuerberatung
    val fieldTaxAdviserName: String
    val fieldTaxAdviserEmail: String
    val fieldDatevConsultantNumber: String
    val fieldDatevClientNumber: String

    // Schritt 7 — Import
    val importCustomers: String
    val importSuppliers: String
    val importItems: String
    val importOpenInvoices: String
    val importOpeningBalances: String
    val importBankTransactions: String
    val importComingSoon: String

    // Abschluss
    val finishTitle: String
    val finishBanner: String
    val finishCreateFirstInvoice: String
    val finishBackupTitle: String
    val finishBackupText: String
    /**
     * Paired labels: one for the protect action and one for the state after protection is set.
     */
    val finishBackupProtect: String
    val finishBackupProtected: String

    /**
     * Progress and failure texts for creating the company, outside any single step.
     */
    val creatingCompany: String
    val createCompanyFailed: String
}
