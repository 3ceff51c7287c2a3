package de.jalletix.data.db.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import de.jalletix.data.Account
import de.jalletix.data.Audit_event
import de.jalletix.data.Backup_metadata
import de.jalletix.data.Bank_account
import de.jalletix.data.Bank_import
import de.jalletix.data.Bank_import_template
import de.jalletix.data.Bank_transaction
import de.jalletix.data.Catalog_item
import de.jalletix.data.Company
import de.jalletix.data.Company_settings
import de.jalletix.data.Customer
import de.jalletix.data.Customer_note
import de.jalletix.data.Document
import de.jalletix.data.Dunning_level_config
import de.jalletix.data.Expense
import de.jalletix.data.Fiscal_year
import de.jalletix.data.Import_mapping_template
import de.jalletix.data.Incoming_invoice
import de.jalletix.data.Incoming_invoice_line
import de.jalletix.data.Invoice_tax_summary
import de.jalletix.data.Journal_entry
import de.jalletix.data.Journal_entry_line
import de.jalletix.data.Migration_metadata
import de.jalletix.data.Number_sequence
import de.jalletix.data.Number_sequence_counter
import de.jalletix.data.Ocr_result
import de.jalletix.data.Open_item
import de.jalletix.data.Payment
import de.jalletix.data.Payment_allocation
import de.jalletix.data.Receipt
import de.jalletix.data.Reconciliation_allocation
import de.jalletix.data.Recurring_template
import de.jalletix.data.Report_snapshot
import de.jalletix.data.Sales_document
import de.jalletix.data.Sales_line
import de.jalletix.data.Supplier
import de.jalletix.data.Tax_code
import de.jalletix.data.Tax_period
import de.jalletix.data.Text_template
import de.jalletix.data.User_profile
import de.jalletix.data.db.JalleTixDatabase

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Schema of JalleTixDatabaseImpl, reached as JalleTixDatabase::class.schema.
 * QueryResult.Value means create and migrate run synchronously on the driver, so their results are
 * read with .value and nothing needs to suspend.
 */
internal val KClass<JalleTixDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = JalleTixDatabaseImpl.Schema

/**
 * Builds the database over the given driver, with one adapter per table. The adapters are passed
 * by position, so their order must match the JalleTixDatabaseImpl constructor. Each adapter
 * has its own type, so a swapped pair fails to compile rather than mapping one table's columns
 * with another table's adapter. Adding or removing a table means changing both this parameter list
 * and the call below, in the same place in each. Any schema creation or migration on the driver is
 * not part of this call.
 */
internal fun KClass<JalleTixDatabase>.newInstance(
  driver: SqlDriver,
  accountAdapter: Account.Adapter,
  audit_eventAdapter: Audit_event.Adapter,
  backup_metadataAdapter: Backup_metadata.Adapter,
  bank_accountAdapter: Bank_account.Adapter,
  bank_importAdapter: Bank_import.Adapter,
  bank_import_templateAdapter: Bank_import_template.Adapter,
  bank_transactionAdapter: Bank_transaction.Adapter,
  catalog_itemAdapter: Catalog_item.Adapter,
  companyAdapter: Company.Adapter,
  company_settingsAdapter: Company_settings.Adapter,
  customerAdapter: Customer.Adapter,
  customer_noteAdapter: Customer_note.Adapter,
  documentAdapter: Document.Adapter,
  dunning_level_configAdapter: Dunning_level_config.Adapter,
  expenseAdapter: Expense.Adapter,
  fiscal_yearAdapter: Fiscal_year.Adapter,
  import_mapping_templateAdapter: Import_mapping_template.Adapter,
  incoming_invoiceAdapter: Incoming_invoice.Adapter,
  incoming_invoice_lineAdapter: Incoming_invoice_line.Adapter,
  invoice_tax_summaryAdapter: Invoice_tax_summary.Adapter,
  journal_entryAdapter: Journal_entry.Adapter,
  journal_entry_lineAdapter: Journal_entry_line.Adapter,
  migration_metadataAdapter: Migration_metadata.Adapter,
  number_sequenceAdapter: Number_sequence.Adapter,
  number_sequence_counterAdapter: Number_sequence_counter.Adapter,
  ocr_resultAdapter: Ocr_result.Adapter,
  open_itemAdapter: Open_item.Adapter,
  paymentAdapter: Payment.Adapter,
  payment_allocationAdapter: Payment_allocation.Adapter,
  receiptAdapter: Receipt.Adapter,
  reconciliation_allocationAdapter: Reconciliation_allocation.Adapter,
  recurring_templateAdapter: Recurring_template.Adapter,
  report_snapshotAdapter: Report_snapshot.Adapter,
  sales_documentAdapter: Sales_document.Adapter,
  sales_lineAdapter: Sales_line.Adapter,
  supplierAdapter: Supplier.Adapter,
  tax_codeAdapter: Tax_code.Adapter,
  tax_periodAdapter: Tax_period.Adapter,
  text_templateAdapter: Text_template.Adapter,
  user_profileAdapter: User_profile.Adapter
): JalleTixDatabase = JalleTixDatabaseImpl(driver, accountAdapter, audit_eventAdapter,
    backup_metadataAdapter, bank_accountAdapter, bank_importAdapter, bank_import_templateAdapter,
    bank_transactionAdapter, catalog_itemAdapter, companyAdapter, company_settingsAdapter,
    customerAdapter, customer_noteAdapter, documentAdapter, dunning_level_configAdapter,
    expenseAdapter, fiscal_yearAdapter, import_mapping_templateAdapter, incoming_invoiceAdapter,
    incoming_invoice_lineAdapter, invoice_tax_summaryAdapter, journal_entryAdapter,
    journal_entry_lineAdapter, migration_metadataAdapter, number_sequenceAdapter,
    number_sequence_counterAdapter, ocr_resultAdapter, open_itemAdapter, paymentAdapter,
    payment_allocationAdapter, receiptAdapter, reconciliation_allocationAdapter,
    recurring_templateAdapter, report_snapshotAdapter, sales_documentAdapter, sales_lineAdapter,
    supplierAdapter, tax_codeAdapter, tax_periodAdapter, text_templateAdapter, user_profileAdapter)
