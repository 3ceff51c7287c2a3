/*
 * Builds the two SQLDelight database wrappers used by the data layer, each around a driver
 * supplied by the caller. The first holds the bookkeeping tables (accounts, sales documents,
 * journal entries, payments, bank data and the like), and the second holds the registry of
 * companies, backups and notifications. Each generated database constructor needs one Adapter for
 * every table whose columns map to custom Kotlin types. This code fills every slot from a small
 * set of shared column adapters for instants, dates, money in cents, quantities, unit prices, VAT
 * rates and decimals. The factory keeps no state and opens or closes nothing, so the caller owns
 * the driver's lifetime.
 */
package de.jalletix.data.driver

import app.cash.sqldelight.db.SqlDriver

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
import de.jalletix.data.adapter.DecimalAdapter
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.QuantityAdapter
import de.jalletix.data.adapter.UnitPriceAdapter
import de.jalletix.data.adapter.VatRateAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company

/**
 * Each call wraps the given driver in a fresh database object, so two calls with one driver give
 * two wrappers over the same connection. The column adapters are referenced as they stand rather
 * than constructed, so one instance of each serves every matching column in both databases.
 */
object DatabaseFactory {
    /**
     * The driver must already point at a database with the JalleTixDatabase schema. Nothing here
     * creates, migrates or checks the tables, so a mismatched file only shows up when the first
     * query maps its columns.
     */
    fun createCompanyDatabase(driver: SqlDriver): JalleTixDatabase {
        // Each table Adapter receives its column adapters by position, in the parameter order
        // SQLDelight generates from that table's custom-typed columns. Adding, removing or
        // reordering such a column in the schema therefore means editing the matching list here.
        // For example, Sales_document takes 18: five LocalDateAdapter, seven MoneyCentsAdapter,
        // one DecimalAdapter, one more MoneyCentsAdapter, then four InstantAdapter. Moving a date
        // column behind the money columns would shift every later argument. Two arguments of the
        // same adapter kind can trade places without any error, so check the count and order
        // against the generated class.
        return JalleTixDatabase(
            driver,
            accountAdapter = Account.Adapter(InstantAdapter),
            audit_eventAdapter = Audit_event.Adapter(InstantAdapter),
            backup_metadataAdapter = Backup_metadata.Adapter(InstantAdapter),
            bank_accountAdapter = Bank_account.Adapter(MoneyCentsAdapter, LocalDateAdapter, InstantAdapter),
            bank_importAdapter = Bank_import.Adapter(InstantAdapter, InstantAdapter, LocalDateAdapter, LocalDateAdapter),
            bank_import_templateAdapter = Bank_import_template.Adapter(InstantAdapter),
            bank_transactionAdapter = Bank_transaction.Adapter(LocalDateAdapter, LocalDateAdapter, MoneyCentsAdapter, InstantAdapter),
            catalog_itemAdapter = Catalog_item.Adapter(UnitPriceAdapter, InstantAdapter, InstantAdapter),
            companyAdapter = Company.Adapter(InstantAdapter, InstantAdapter),
            company_settingsAdapter = Company_settings.Adapter(InstantAdapter),
            customerAdapter = Customer.Adapter(InstantAdapter, InstantAdapter),
            customer_noteAdapter = Customer_note.Adapter(InstantAdapter),
            documentAdapter = Document.Adapter(InstantAdapter, LocalDateAdapter, InstantAdapter),
            dunning_level_configAdapter = Dunning_level_config.Adapter(MoneyCentsAdapter, DecimalAdapter),
            expenseAdapter = Expense.Adapter(
                LocalDateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                VatRateAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            fiscal_yearAdapter = Fiscal_year.Adapter(LocalDateAdapter, LocalDateAdapter),
            import_mapping_templateAdapter = Import_mapping_template.Adapter(InstantAdapter),
            incoming_invoiceAdapter = Incoming_invoice.Adapter(
                LocalDateAdapter,
                LocalDateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            incoming_invoice_lineAdapter = Incoming_invoice_line.Adapter(
                QuantityAdapter,
                UnitPriceAdapter,
                MoneyCentsAdapter,
                VatRateAdapter,
                MoneyCentsAdapter,
            ),
            invoice_tax_summaryAdapter = Invoice_tax_summary.Adapter(
                VatRateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
            ),
            journal_entryAdapter = Journal_entry.Adapter(
                LocalDateAdapter,
                LocalDateAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            journal_entry_lineAdapter = Journal_entry_line.Adapter(
                MoneyCentsAdapter,
                MoneyCentsAdapter,
            ),
            migration_metadataAdapter = Migration_metadata.Adapter(InstantAdapter),
            number_sequenceAdapter = Number_sequence.Adapter(InstantAdapter),
            number_sequence_counterAdapter = Number_sequence_counter.Adapter(InstantAdapter),
            ocr_resultAdapter = Ocr_result.Adapter(InstantAdapter),
            open_itemAdapter = Open_item.Adapter(
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                LocalDateAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            paymentAdapter = Payment.Adapter(
                MoneyCentsAdapter,
                LocalDateAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            payment_allocationAdapter = Payment_allocation.Adapter(
                MoneyCentsAdapter,
                InstantAdapter,
            ),
            receiptAdapter = Receipt.Adapter(
                LocalDateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            reconciliation_allocationAdapter = Reconciliation_allocation.Adapter(
                MoneyCentsAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            recurring_templateAdapter = Recurring_template.Adapter(LocalDateAdapter),
            report_snapshotAdapter = Report_snapshot.Adapter(InstantAdapter),
            sales_documentAdapter = Sales_document.Adapter(
                LocalDateAdapter,
                LocalDateAdapter,
                LocalDateAdapter,
                LocalDateAdapter,
                LocalDateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                DecimalAdapter,
                MoneyCentsAdapter,
                InstantAdapter,
                InstantAdapter,
                InstantAdapter,
                InstantAdapter,
            ),
            sales_lineAdapter = Sales_line.Adapter(
                QuantityAdapter,
                UnitPriceAdapter,
                DecimalAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
                VatRateAdapter,
                MoneyCentsAdapter,
                MoneyCentsAdapter,
            ),
            supplierAdapter = Supplier.Adapter(InstantAdapter, InstantAdapter),
            tax_codeAdapter = Tax_code.Adapter(VatRateAdapter, LocalDateAdapter, LocalDateAdapter),
            tax_periodAdapter = Tax_period.Adapter(InstantAdapter),
            text_templateAdapter = Text_template.Adapter(InstantAdapter, InstantAdapter),
            user_profileAdapter = User_profile.Adapter(InstantAdapter),
        )
    }

    /**
     * Builds the registry database over its own driver, independent of any company database built
     * by the method above. Three tables get adapters here, and every one of those adapters is
     * InstantAdapter.
     */
    fun createRegistryDatabase(driver: SqlDriver): AppRegistryDatabase {
        // Backup_record and Registered_company each take two instant column adapters and
        // Notification takes one. As with the company database, the positions follow the generated
        // parameter order, so schema changes to those timestamp columns must be mirrored here.
        return AppRegistryDatabase(
            driver,
            backup_recordAdapter = Backup_record.Adapter(InstantAdapter, InstantAdapter),
            notificationAdapter = Notification.Adapter(InstantAdapter),
            registered_companyAdapter = Registered_company.Adapter(InstantAdapter, InstantAdapter),
        )
    }
}
