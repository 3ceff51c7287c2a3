/*
 * Defines the database entry point: one Transacter that exposes fourteen typed query groups, one
 * per area such as accounting, banking, sales and tax. Callers build it through the companion
 * invoke, passing an SqlDriver plus one column adapter bundle for each of forty tables. That call
 * forwards everything to the newInstance extension on the class. Schema hands out the matching
 * SqlSchema, which uses the same driver to create or migrate the tables. allTableNames returns a
 * fixed list of table names, which is longer than the adapter list because it also names tables
 * that take no adapter parameter, such as address or tag.
 */
package de.jalletix.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.jalletix.data.Account
import de.jalletix.data.AccountingQueries
import de.jalletix.data.AuditQueries
import de.jalletix.data.Audit_event
import de.jalletix.data.BackupQueries
import de.jalletix.data.Backup_metadata
import de.jalletix.data.Bank_account
import de.jalletix.data.Bank_import
import de.jalletix.data.Bank_import_template
import de.jalletix.data.Bank_transaction
import de.jalletix.data.BankingQueries
import de.jalletix.data.CatalogQueries
import de.jalletix.data.Catalog_item
import de.jalletix.data.Company
import de.jalletix.data.CompanyQueries
import de.jalletix.data.Company_settings
import de.jalletix.data.ContactsQueries
import de.jalletix.data.Customer
import de.jalletix.data.Customer_note
import de.jalletix.data.Document
import de.jalletix.data.DocumentsQueries
import de.jalletix.data.Dunning_level_config
import de.jalletix.data.Expense
import de.jalletix.data.Fiscal_year
import de.jalletix.data.Import_mapping_template
import de.jalletix.data.Incoming_invoice
import de.jalletix.data.Incoming_invoice_line
import de.jalletix.data.Invoice_tax_summary
import de.jalletix.data.Journal_entry
import de.jalletix.data.Journal_entry_line
import de.jalletix.data.LetterpaperQueries
import de.jalletix.data.Migration_metadata
import de.jalletix.data.Number_sequence
import de.jalletix.data.Number_sequence_counter
import de.jalletix.data.Ocr_result
import de.jalletix.data.Open_item
import de.jalletix.data.Payment
import de.jalletix.data.Payment_allocation
import de.jalletix.data.PdflayoutQueries
import de.jalletix.data.PurchasesQueries
import de.jalletix.data.Receipt
import de.jalletix.data.Reconciliation_allocation
import de.jalletix.data.Recurring_template
import de.jalletix.data.Report_snapshot
import de.jalletix.data.SalesQueries
import de.jalletix.data.Sales_document
import de.jalletix.data.Sales_line
import de.jalletix.data.SearchQueries
import de.jalletix.data.Supplier
import de.jalletix.data.TaxQueries
import de.jalletix.data.Tax_code
import de.jalletix.data.Tax_period
import de.jalletix.data.Text_template
import de.jalletix.data.User_profile
import de.jalletix.data.db.data.newInstance
import de.jalletix.data.db.data.schema

/**
 * Extends Transacter, so work spread over several query groups can run inside one transaction
 * through the inherited transaction methods. Properties are read-only here; how each group is
 * backed comes from newInstance.
 */
public interface JalleTixDatabase : Transacter {
    /**
     * Each query group bundles the statements of one area and hands back rows typed with the
     * table's adapters, for example Money or VatRate columns decoded by the adapters passed to
     * invoke.
     */
    public val accountingQueries: AccountingQueries

    public val auditQueries: AuditQueries

    public val backupQueries: BackupQueries

    public val bankingQueries: BankingQueries

    public val catalogQueries: CatalogQueries

    public val companyQueries: CompanyQueries

    public val contactsQueries: ContactsQueries

    /**
     * Documents, letterpaper and PDF layout are separate groups, so statements for the
     * company_letterpaper and company_pdf_layout tables are reached through their own properties.
     */
    public val documentsQueries: DocumentsQueries

    public val letterpaperQueries: LetterpaperQueries

    public val pdflayoutQueries: PdflayoutQueries

    public val purchasesQueries: PurchasesQueries

    public val salesQueries: SalesQueries

    public val searchQueries: SearchQueries

    /**
     * Tax queries work on tables such as tax_code and tax_period, whose adapters must be supplied
     * to invoke.
     */
    public val taxQueries: TaxQueries

    /**
     * Holds everything needed before a database instance exists: the schema, the factory and the
     * table name list.
     */
    public companion object {
        /**
         * A getter rather than a stored value, so every read goes back to the schema extension on
         * the class. The QueryResult.Value type means creating and migrating run synchronously on
         * the driver.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = JalleTixDatabase::class.schema

        /**
         * Needs the driver plus one Adapter per table whose row class has custom column types, for
         * example Money stored through MoneyCentsAdapter. The arguments are passed to newInstance
         * positionally in the same order as declared here. A new adapter-bearing table therefore
         * needs a parameter in both lists, placed at the matching position.
         */
        public operator fun invoke(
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
            user_profileAdapter: User_profile.Adapter,
        ): JalleTixDatabase = JalleTixDatabase::class.newInstance(driver, accountAdapter,
                audit_eventAdapter, backup_metadataAdapter, bank_accountAdapter, bank_importAdapter,
                bank_import_templateAdapter, bank_transactionAdapter, catalog_itemAdapter,
                companyAdapter, company_settingsAdapter, customerAdapter, customer_noteAdapter,
                documentAdapter, dunning_level_configAdapter, expenseAdapter, fiscal_yearAdapter,
                import_mapping_templateAdapter, incoming_invoiceAdapter, incoming_invoice_lineAdapter,
                invoice_tax_summaryAdapter, journal_entryAdapter, journal_entry_lineAdapter,
                migration_metadataAdapter, number_sequenceAdapter, number_sequence_counterAdapter,
                ocr_resultAdapter, open_itemAdapter, paymentAdapter, payment_allocationAdapter,
                receiptAdapter, reconciliation_allocationAdapter, recurring_templateAdapter,
                report_snapshotAdapter, sales_documentAdapter, sales_lineAdapter, supplierAdapter,
                tax_codeAdapter, tax_periodAdapter, text_templateAdapter, user_profileAdapter)

        /**
         * Builds a new list literal on each call, holding fifty-five names in alphabetical order.
         * It includes tables without a row adapter here, such as search_index, unit and
         * audit_chain_head. The list is not derived from Schema, so any table added or removed in
         * the schema must be changed here by hand, or callers that walk every table will miss it
         * or hit a missing one.
         */
        public fun allTableNames(): List<String> = listOf(
            "account",
            "address",
            "audit_chain_head",
            "audit_event",
            "backup_metadata",
            "bank_account",
            "bank_import",
            "bank_import_template",
            "bank_transaction",
            "catalog_item",
            "chart_of_accounts",
            "company",
            "company_letterpaper",
            "company_pdf_layout",
            "company_settings",
            "contact_number_counter",
            "contact_person",
            "customer",
            "customer_note",
            "customer_ui_state",
            "datev_person_account",
            "document",
            "document_link",
            "dunning_level_config",
            "entity_tag",
            "expense",
            "fiscal_year",
            "import_mapping_template",
            "incoming_invoice",
            "incoming_invoice_line",
            "invoice_tax_summary",
            "journal_entry",
            "journal_entry_line",
            "migration_metadata",
            "number_sequence",
            "number_sequence_counter",
            "ocr_result",
            "open_item",
            "payment",
            "payment_allocation",
            "receipt",
            "reconciliation_allocation",
            "recurring_template",
            "report_snapshot",
            "sales_document",
            "sales_line",
            "search_index",
            "supplier",
            "tag",
            "tax_code",
            "tax_period",
            "tax_settings",
            "text_template",
            "unit",
            "user_profile",
        )
    }
}
