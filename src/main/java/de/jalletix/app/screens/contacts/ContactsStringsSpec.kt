/*
 * Declares the texts the customer, supplier, editor and CSV import screens show: properties for
 * fixed labels, functions for texts that embed a number, count or name. Screens read it through
 * the top-level ContactsStrings value, which binds DeContactsStrings, so each new member must be
 * supplied by every implementation before the code compiles.
 */
package de.jalletix.app.screens.contacts

/**
 * UI strings for the contact/supplier screens.
 */
interface ContactsStringsSpec {
  // Toolbar
  val csvImportWizardTitle: String

  // Customers tab
  val customersTitle: String

  val customersSubtitle: String

  val newCustomer: String

  val filterPlaceholder: String

  val tabActive: String

  val tabArchived: String

  val editCustomer: String

  val newInvoice: String

  val kpiOpenAmount: String

  val kpiRevenue: String

  val kpiPaymentDays: String

  val infoCity: String

  val infoVatId: String

  val infoPaymentTerms: String

  val infoTaxHandling: String

  val infoContact: String

  val timelineTitle: String

  val notesTitle: String

  val addNote: String

  val notePlaceholder: String

  val noSelection: String

  val emptyTimeline: String

  val customersEmptyTitle: String

  val customersEmptyText: String

  /**
   * A separate empty-list text beside customersEmptyText, so the active and archived tabs can word
   * an empty result differently.
   */
  val customersEmptyTextArchive: String

  // Editor
  val editorNewCustomerTitle: String

  val editorEditCustomerTitle: String

  val editorNewSupplierTitle: String

  val editorEditSupplierTitle: String

  val editorCancel: String

  val editorSave: String

  val cardBasics: String

  val fieldContactType: String

  val typeCompany: String

  val typePerson: String

  val fieldCompanyName: String

  val fieldFirstName: String

  val fieldLastName: String

  val fieldName: String

  val cardAddress: String

  val fieldStreet: String

  val fieldPostalCode: String

  val fieldCity: String

  val fieldCountry: String

  val cardContact: String

  val fieldEmail: String

  val fieldPhone: String

  val fieldWebsite: String

  val fieldContactPersonName: String

  val fieldContactPersonEmail: String

  val cardTax: String

  val fieldVatId: String

  val fieldTaxNumber: String

  val fieldPaymentTerms: String

  val fieldTaxHandling: String

  val fieldLeitwegId: String

  val fieldTags: String

  val cardBank: String

  val fieldIban: String

  val fieldBic: String

  val fieldBankName: String

  val cardNotes: String

  val fieldNotes: String

  // Tax-handling labels
  val taxHandlingStandard: String

  /**
   * These are the tax-handling labels, one per option, kept apart from the field captions in the
   * editor block above.
   */
  val taxHandlingReverseCharge: String

  val taxHandlingIntraEu: String

  val taxHandlingExport: String

  val taxHandlingPublicXRechnung: String

  val taxHandlingExempt: String

  // Overview and duplicate warning
  val overviewTitle: String

  /**
   * The number arrives already as a String, so the implementation only places it in the heading
   * and does no number formatting of its own.
   */
  fun overviewNumber(number: String): String

  val duplicateWarningTitle: String

  /**
   * Both parts arrive as finished text; the implementation fixes their order in the sentence, so
   * each language may place reason and label differently.
   */
  fun duplicateWarningBody(reason: String, label: String): String

  // Suppliers tab
  val suppliersTitle: String

  val suppliersSubtitle: String

  val newSupplier: String

  val colNumber: String

  val colName: String

  val colCity: String

  val colDefaultAccount: String

  val colVatId: String

  val colOpen: String

  val colLastInvoice: String

  val actionOpen: String

  val actionArchive: String

  val actionRestore: String

  /**
   * The raw count is passed so the implementation chooses singular, plural or zero wording itself.
   */
  fun selectionCount(count: Int): String

  val archiveSelected: String

  val cardDefaults: String

  val fieldDefaultAccount: String

  val fieldVatDefault: String

  // Import wizard
  val wizardStepFile: String

  val wizardStepFormat: String

  val wizardStepMapping: String

  val wizardStepPreview: String

  val wizardStepImport: String

  val wizardChooseFile: String

  val wizardDelimiter: String

  val wizardEncoding: String

  val wizardMapColumns: String

  val wizardTargetField: String

  val wizardSkipDuplicates: String

  val wizardImportButton: String

  /**
   * Both values are inserted as given; the caller decides whether step counts from zero or one
   * before calling.
   */
  fun wizardStepOf(step: Int, total: Int): String

  /**
   * Plural handling for the imported total lives here with the language rather than in the wizard
   * code.
   */
  fun wizardImportSummary(count: Int): String

  // Entity selector
  val entityCustomers: String

  /**
   * Paired with entityCustomers under the entity selector group; both are plain labels with no
   * count.
   */
  val entitySuppliers: String
}
