/*
 * Builds the database object the rest of the program queries: the constructor takes one SqlDriver
 * plus a set of per-table Adapter objects and wires them into fourteen query classes, each exposed
 * as a property of JalleTixDatabase. The nested Schema object creates the whole layout of tables,
 * indexes, append-only triggers and a full-text table in one pass, and reports version 1. The
 * inherited TransacterImpl and every query object are built on the same driver, so statements made
 * through different query properties can be grouped in one transaction opened on this object.
 * Schema.create has to have run on the underlying database before any query property touches its
 * tables.
 */
package de.jalletix.data.db.data

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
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
import de.jalletix.data.db.JalleTixDatabase

/**
 * Keeps none of the adapters as fields: each one is only forwarded into the query objects created
 * below, and several go to more than one query class (sales_documentAdapter alone reaches seven of
 * them). All query properties are initialised eagerly, in declaration order, while the constructor
 * runs. The superclass is built on the same driver, so a transaction opened on this object also
 * covers statements issued through any query property.
 */
internal class JalleTixDatabaseImpl(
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
) : TransacterImpl(driver), JalleTixDatabase {
  // Accounting queries receive the adapters for accounts, tax codes, journal entries and their
  // lines, open items and sales documents, so this one object can read and write rows of all six
  // tables.
  public override val accountingQueries: AccountingQueries = AccountingQueries(driver,
      accountAdapter, tax_codeAdapter, journal_entryAdapter, journal_entry_lineAdapter,
      open_itemAdapter, sales_documentAdapter)

  // Audit queries receive only the audit_event adapter; the append-only rule on that table is
  // enforced by the two triggers created in Schema.create, so any UPDATE or DELETE issued through
  // this object would abort.
  public override val auditQueries: AuditQueries = AuditQueries(driver, audit_eventAdapter)

  // Backup queries pair the backup_metadata and migration_metadata adapters, the two tables that
  // record backup files and version changes per company.
  public override val backupQueries: BackupQueries = BackupQueries(driver, backup_metadataAdapter,
      migration_metadataAdapter)

  // Banking queries receive twelve adapters, more than any other query class here, covering bank
  // accounts, imports, templates and transactions together with reconciliation allocations,
  // payments, payment allocations, incoming invoices, expenses, receipts, sales documents and open
  // items.
  public override val bankingQueries: BankingQueries = BankingQueries(driver,
      bank_accountAdapter, bank_transactionAdapter, bank_import_templateAdapter,
      bank_importAdapter, reconciliation_allocationAdapter, paymentAdapter,
      payment_allocationAdapter, incoming_invoiceAdapter, expenseAdapter, receiptAdapter,
      sales_documentAdapter, open_itemAdapter)

  // Catalog queries also get the tax_code adapter, matching catalog_item.vat_code_id, which names
  // tax_code rows without a declared foreign key.
  public override val catalogQueries: CatalogQueries = CatalogQueries(driver, catalog_itemAdapter,
      tax_codeAdapter)

  // Company queries cover the company row, its settings, fiscal years, text templates, number
  // sequences with their counters and user profiles, plus the sales_document adapter.
  public override val companyQueries: CompanyQueries = CompanyQueries(driver, companyAdapter,
      company_settingsAdapter, fiscal_yearAdapter, text_templateAdapter, number_sequenceAdapter,
      number_sequence_counterAdapter, user_profileAdapter, sales_documentAdapter)

  // Contacts queries span customers, suppliers, customer notes and CSV mapping templates, and also
  // get the sales_document, payment_allocation and tax_code adapters.
  public override val contactsQueries: ContactsQueries = ContactsQueries(driver, customerAdapter,
      supplierAdapter, customer_noteAdapter, import_mapping_templateAdapter,
      sales_documentAdapter, payment_allocationAdapter, tax_codeAdapter)

  // Documents queries get the document and ocr_result adapters; document_link rows have no adapter
  // of their own here.
  public override val documentsQueries: DocumentsQueries = DocumentsQueries(driver, documentAdapter,
      ocr_resultAdapter)

  // Built from the driver alone: no adapter is passed for the company_letterpaper table.
  public override val letterpaperQueries: LetterpaperQueries = LetterpaperQueries(driver)

  // Likewise driver-only, for the company_pdf_layout table.
  public override val pdflayoutQueries: PdflayoutQueries = PdflayoutQueries(driver)

  // Purchases queries cover incoming invoices and their lines, expenses and receipts.
  public override val purchasesQueries: PurchasesQueries = PurchasesQueries(driver,
      incoming_invoiceAdapter, incoming_invoice_lineAdapter, expenseAdapter, receiptAdapter)

  // Sales queries take the sales document, line, tax summary, recurring template, dunning level
  // and payment allocation adapters, plus the customer adapter.
  public override val salesQueries: SalesQueries = SalesQueries(driver, sales_documentAdapter,
      sales_lineAdapter, invoice_tax_summaryAdapter, recurring_templateAdapter,
      dunning_level_configAdapter, payment_allocationAdapter, customerAdapter)

  // Search queries take adapters for nine entity tables; the search_index table created at the end
  // of Schema.create receives none.
  public override val searchQueries: SearchQueries = SearchQueries(driver, customerAdapter,
      supplierAdapter, sales_documentAdapter, incoming_invoiceAdapter, documentAdapter,
      catalog_itemAdapter, bank_transactionAdapter, journal_entryAdapter, customer_noteAdapter)

  // Tax queries combine tax periods and report snapshots with journal entries and lines, bank
  // transactions and imports, receipts, sales documents, recurring templates and incoming
  // invoices.
  public override val taxQueries: TaxQueries = TaxQueries(driver, tax_periodAdapter,
      report_snapshotAdapter, journal_entryAdapter, bank_transactionAdapter, receiptAdapter,
      sales_documentAdapter, recurring_templateAdapter, journal_entry_lineAdapter,
      incoming_invoiceAdapter, bank_importAdapter)

  // Stateless description of version 1 of the database: create issues every DDL statement in a
  // fixed order, and migrate is the SqlSchema step for raising an older stored version. Being an
  // object, it can be handed wherever a SqlSchema is expected without being constructed.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The getter returns the constant 1 on every call; create produces exactly that layout.
    public override val version: Long
      get() = 1

    // Runs each statement through driver.execute with a null identifier and zero bound parameters,
    // then returns QueryResult.Unit. All tables come first, then indexes and triggers, then the
    // full-text table: SQLite rejects CREATE INDEX or CREATE TRIGGER on a table that does not
    // exist yet. A REFERENCES clause may name a table created later (account names company before
    // company exists), which SQLite accepts at creation time. None of the statements uses IF NOT
    // EXISTS, so calling create on a database that already has these tables fails at the first
    // CREATE TABLE.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each multi-line statement uses trimMargin, which strips everything up to and including the
      // leading bar on each line and drops the blank first and last lines, so the SQL text sent
      // carries no indentation. code is UNIQUE across the whole table rather than per company, so
      // a second row with the same chart code is rejected.
      driver.execute(null, """
          |CREATE TABLE chart_of_accounts (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    code TEXT NOT NULL UNIQUE, -- 'SKR03' | 'SKR04'
          |    name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // UNIQUE(company_id, number) lets two companies reuse an account number but stops one
      // company from holding it twice. account_type accepts only the five listed uppercase words,
      // and the comparison uses SQLite's default case-sensitive collation, so 'asset' fails the
      // CHECK. active starts at 1 and is_system at 0, both plain integers used as flags.
      driver.execute(null, """
          |CREATE TABLE account (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    chart_of_accounts_id TEXT NOT NULL REFERENCES chart_of_accounts(id),
          |    number TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    account_class TEXT,
          |    account_type TEXT NOT NULL CHECK (account_type IN ('ASSET', 'LIABILITY', 'EQUITY', 'REVENUE', 'EXPENSE')),
          |    euer_category TEXT,
          |    -- Chart-agnostic role used by the AccountingEngine's posting templates to resolve the correct
          |    -- account number for whichever chart (SKR03/SKR04) the company uses, e.g. 'BANK', 'RECEIVABLES',
          |    -- 'REVENUE_STANDARD_19', 'VAT_OUTPUT_19', 'VAT_INPUT_7', ... (see AccountRole in :domain).
          |    role TEXT,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    is_system INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL,
          |    -- User-specific account label: shown instead of [name] where set, [name] (the
          |    -- chart's official designation) is never overwritten so DATEV export/audit stay unambiguous.
          |    custom_label TEXT,
          |    UNIQUE(company_id, number)
          |)
          """.trimMargin(), 0)
      // The validity CHECK compares TEXT values, so it orders dates correctly only when both sides
      // use the same fixed-width, year-first format; a NULL valid_to always passes.
      // UNIQUE(company_id, code, valid_from) lets one code appear again with a later valid_from,
      // so a rate change becomes a new row rather than an edit. rate is TEXT, so the decimal is
      // stored as written.
      driver.execute(null, """
          |CREATE TABLE tax_code (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    code TEXT NOT NULL, -- e.g. 'UST19', 'UST7', 'VST19', 'VST7', 'STEUERFREI', 'REVERSE_CHARGE_RECIPIENT', ...
          |    name TEXT NOT NULL,
          |    kind TEXT NOT NULL CHECK (kind IN ('UST', 'VST', 'NONE')), -- output | input | no tax
          |    rate TEXT,
          |    valid_from TEXT NOT NULL,
          |    valid_to TEXT,
          |    ustva_kz_base INTEGER,
          |    ustva_kz_tax INTEGER,
          |    account_role TEXT, -- role of the tax (USt/VSt) account this code posts its tax amount to
          |    base_account_role TEXT, -- role of the revenue account the net basis posts to (output codes), if code-determined
          |    datev_bu_key TEXT,
          |    is_system INTEGER NOT NULL DEFAULT 0,
          |    CHECK (valid_to IS NULL OR valid_to >= valid_from),
          |    UNIQUE (company_id, code, valid_from)
          |)
          """.trimMargin(), 0)
      // status may only be DRAFT, FINAL or REVERSED and starts as DRAFT. The currency CHECK
      // demands exactly three characters: 'EUR' passes, 'EURO' with length 4 fails.
      // reverses_entry_id refers back into this table, and its UNIQUE constraint still allows any
      // number of NULLs, so entries that reverse nothing never collide.
      driver.execute(null, """
          |CREATE TABLE journal_entry (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    booking_date TEXT NOT NULL,
          |    document_date TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    reference TEXT,
          |    source_entity_type TEXT,
          |    source_entity_id TEXT,
          |    status TEXT NOT NULL DEFAULT 'DRAFT' CHECK (status IN ('DRAFT', 'FINAL', 'REVERSED')),
          |    currency TEXT NOT NULL DEFAULT 'EUR' CHECK (length(currency) = 3),
          |    reverses_entry_id TEXT UNIQUE REFERENCES journal_entry(id), -- at most one storno per entry
          |    created_at TEXT NOT NULL,
          |    finalized_at TEXT,
          |    hash TEXT,
          |    -- Bulk "mark reviewed" - a plain user-facing flag, no accounting meaning, never
          |    -- checked by JournalService/AccountingEngine.
          |    reviewed INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Deleting a journal entry removes its lines through ON DELETE CASCADE, provided SQLite
      // foreign-key enforcement is switched on for the connection. Both amounts must be at least
      // 0. The side CHECK plays out as follows: debit 500 and credit 0 give false <> true, which
      // is true and accepted; 0 and 0 give true <> true, rejected; 500 and 300 give false <>
      // false, rejected. position is unique within one entry.
      driver.execute(null, """
          |CREATE TABLE journal_entry_line (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    journal_entry_id TEXT NOT NULL REFERENCES journal_entry(id) ON DELETE CASCADE,
          |    position INTEGER NOT NULL,
          |    account_id TEXT NOT NULL REFERENCES account(id),
          |    counter_account_id TEXT REFERENCES account(id),
          |    debit INTEGER NOT NULL DEFAULT 0 CHECK (debit >= 0),
          |    credit INTEGER NOT NULL DEFAULT 0 CHECK (credit >= 0),
          |    tax_code_id TEXT REFERENCES tax_code(id),
          |    partner_type TEXT, -- 'CUSTOMER' | 'SUPPLIER'
          |    partner_id TEXT,
          |    document_reference_type TEXT,
          |    document_reference_id TEXT,
          |    -- exactly one side of a line carries an amount
          |    CHECK ((debit = 0) <> (credit = 0)),
          |    UNIQUE (journal_entry_id, position)
          |)
          """.trimMargin(), 0)
      // Amounts are integers and paid_amount starts at 0; no CHECK ties paid_amount to
      // original_amount or to status. The owning document is named by sales_document_id or
      // incoming_invoice_id, both optional and without declared foreign keys; the two partial
      // unique indexes further down allow at most one item per document.
      driver.execute(null, """
          |CREATE TABLE open_item (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    party_type TEXT NOT NULL CHECK (party_type IN ('CUSTOMER', 'SUPPLIER')),
          |    party_id TEXT NOT NULL,
          |    sales_document_id TEXT,
          |    incoming_invoice_id TEXT,
          |    original_amount INTEGER NOT NULL,
          |    paid_amount INTEGER NOT NULL DEFAULT 0,
          |    due_date TEXT,
          |    status TEXT NOT NULL DEFAULT 'OPEN' CHECK (status IN ('OPEN', 'PARTIALLY_PAID', 'PAID', 'OVERDUE', 'CANCELLED')),
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Each event stores the hash of the preceding event next to its own audit_hash. sequence is
      // made unique by audit_event_sequence_idx, and the two triggers below abort any UPDATE or
      // DELETE, so rows can only be inserted. company_id has no foreign key, so an event does not
      // depend on a company row existing.
      driver.execute(null, """
          |CREATE TABLE audit_event (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL,
          |    ts TEXT NOT NULL,
          |    profile TEXT NOT NULL,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    operation TEXT NOT NULL,
          |    prev_state_hash TEXT,
          |    new_state_hash TEXT,
          |    metadata_json TEXT,
          |    prev_audit_hash TEXT,
          |    audit_hash TEXT NOT NULL,
          |    sequence INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // CHECK (id = 1) limits the table to a single row: inserting a row with id 2 fails the
      // CHECK, and a second row with id 1 fails the primary key. event_count may not go below 0,
      // and last_hash may be NULL.
      driver.execute(null, """
          |CREATE TABLE audit_chain_head (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    event_count INTEGER NOT NULL CHECK (event_count >= 0),
          |    last_sequence INTEGER NOT NULL,
          |    last_hash TEXT
          |)
          """.trimMargin(), 0)
      // One row per backup file; size_bytes, app_version, schema_version and checksum are all
      // required. company_id has no foreign key.
      driver.execute(null, """
          |CREATE TABLE backup_metadata (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL,
          |    file_path TEXT NOT NULL,
          |    created_at TEXT NOT NULL,
          |    size_bytes INTEGER NOT NULL,
          |    app_version TEXT NOT NULL,
          |    schema_version INTEGER NOT NULL,
          |    checksum TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Records a move from from_version to to_version; success is a required integer flag and
      // backup_path may be NULL. No CHECK orders the two versions.
      driver.execute(null, """
          |CREATE TABLE migration_metadata (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL,
          |    from_version INTEGER NOT NULL,
          |    to_version INTEGER NOT NULL,
          |    applied_at TEXT NOT NULL,
          |    backup_path TEXT,
          |    success INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Amounts are integer cents, so 1234.56 is stored as 123456. Following the existing comment,
      // an account with opening_balance_cents 10000 and transactions of +2500 and -700 has a
      // balance of 11800. ledger_account_id may be NULL.
      driver.execute(null, """
          |CREATE TABLE bank_account (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    name TEXT NOT NULL,
          |    bank_name TEXT,
          |    iban TEXT,
          |    bic TEXT,
          |    currency TEXT NOT NULL DEFAULT 'EUR',
          |    -- The balance is never stored: it is opening balance + Σ transactions (computed in SQL).
          |    opening_balance_cents INTEGER NOT NULL DEFAULT 0,
          |    opening_balance_date TEXT NOT NULL,
          |    -- The ledger account (SKR03 1200/1800, SKR04 1800/1810 ...) the bank postings of this account hit.
          |    ledger_account_id TEXT REFERENCES account(id),
          |    active INTEGER NOT NULL DEFAULT 1,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Template names are unique per company. bank_account_id is optional, so a template may be
      // bound to one account or left unbound. The separate delimiter, encoding and date_format
      // columns sit next to dialect_json, so the same settings can be stored in two forms.
      driver.execute(null, """
          |CREATE TABLE bank_import_template (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    bank_account_id TEXT REFERENCES bank_account(id),
          |    name TEXT NOT NULL,
          |    source_format TEXT NOT NULL DEFAULT 'CSV', -- CSV | CAMT | MT940
          |    column_mapping_json TEXT,
          |    delimiter TEXT,
          |    encoding TEXT,
          |    date_format TEXT,
          |    -- Serialized CsvDialect (delimiter, encoding, date format, decimal separator, header row).
          |    dialect_json TEXT,
          |    -- Signature of the header row: a saved template is auto-selected for files with the same layout.
          |    header_signature TEXT,
          |    created_at TEXT NOT NULL,
          |    UNIQUE(company_id, name)
          |)
          """.trimMargin(), 0)
      // row_count, imported_count and duplicate_count all default to 0. Unlike
      // journal_entry.status, this status has no CHECK clause. document_id has no declared foreign
      // key, and both booking-date bounds are optional.
      driver.execute(null, """
          |CREATE TABLE bank_import (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    bank_account_id TEXT NOT NULL REFERENCES bank_account(id),
          |    source_format TEXT NOT NULL,
          |    file_name TEXT NOT NULL,
          |    imported_at TEXT NOT NULL,
          |    template_id TEXT REFERENCES bank_import_template(id),
          |    row_count INTEGER NOT NULL DEFAULT 0,
          |    imported_count INTEGER NOT NULL DEFAULT 0,
          |    duplicate_count INTEGER NOT NULL DEFAULT 0,
          |    status TEXT NOT NULL DEFAULT 'IMPORTED', -- IMPORTED | UNDONE
          |    -- The original file, archived by the documents feature (GoBD: keep the source of every booking).
          |    document_id TEXT,
          |    undone_at TEXT,
          |    first_booking_date TEXT,
          |    last_booking_date TEXT
          |)
          """.trimMargin(), 0)
      // amount_cents is a signed integer with no CHECK on its sign. Because the fingerprint's
      // uniqueness is scoped to bank_account_id, the same fingerprint is accepted on two different
      // accounts, while inserting it twice for one account fails.
      driver.execute(null, """
          |CREATE TABLE bank_transaction (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    bank_account_id TEXT NOT NULL REFERENCES bank_account(id),
          |    bank_import_id TEXT REFERENCES bank_import(id),
          |    booking_date TEXT NOT NULL,
          |    value_date TEXT,
          |    amount_cents INTEGER NOT NULL,
          |    currency TEXT NOT NULL DEFAULT 'EUR',
          |    counterparty_name TEXT,
          |    counterparty_iban TEXT,
          |    reference TEXT,
          |    end_to_end_reference TEXT,
          |    external_transaction_id TEXT,
          |    -- Duplicate-import protection: fingerprint derived from account + identifiers +
          |    -- date + amount + reference, enforced UNIQUE per account so re-importing the same statement is a
          |    -- no-op rather than a duplicate row.
          |    fingerprint TEXT NOT NULL,
          |    status TEXT NOT NULL DEFAULT 'UNMATCHED', -- UNMATCHED | MATCHED | PARTIALLY_MATCHED | IGNORED
          |    created_at TEXT NOT NULL,
          |    UNIQUE(bank_account_id, fingerprint)
          |)
          """.trimMargin(), 0)
      // Rows disappear with their bank transaction through the cascade. target_id may be NULL and
      // has no foreign key, since depending on target_type it names rows in different tables.
      // journal_entry_id, reversed_at and reversal_entry_id are all nullable.
      driver.execute(null, """
          |CREATE TABLE reconciliation_allocation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    bank_transaction_id TEXT NOT NULL REFERENCES bank_transaction(id) ON DELETE CASCADE,
          |    -- Split support: several rows per bank_transaction, each pointing at one target.
          |    target_type TEXT NOT NULL, -- SALES_DOCUMENT | INCOMING_INVOICE | EXPENSE | RECEIPT | FEE | PRIVATE | CUSTOMER_CREDIT | DIFFERENCE | TAX_PAYMENT
          |    target_id TEXT,
          |    -- Absolute amount allocated to the target (the sign follows the bank transaction).
          |    amount_cents INTEGER NOT NULL,
          |    journal_entry_id TEXT,
          |    -- true: the target was already settled (manual payment/expense) - the match only links it to the
          |    -- bank transaction, no new posting was made.
          |    link_only INTEGER NOT NULL DEFAULT 0,
          |    reversed_at TEXT,
          |    reversal_entry_id TEXT,
          |    note TEXT,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // A payment may name a sales document, an incoming invoice or an expense; none of these
      // three columns has a foreign key, and no CHECK requires exactly one of them to be set. Only
      // bank_transaction_id is declared as a reference. direction and method have no CHECK, and
      // method defaults to MANUAL.
      driver.execute(null, """
          |CREATE TABLE payment (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    sales_document_id TEXT,
          |    incoming_invoice_id TEXT,
          |    expense_id TEXT,
          |    bank_transaction_id TEXT REFERENCES bank_transaction(id),
          |    amount_cents INTEGER NOT NULL,
          |    direction TEXT NOT NULL, -- IN | OUT
          |    method TEXT NOT NULL DEFAULT 'MANUAL', -- BANK | CASH | MANUAL
          |    journal_entry_id TEXT,
          |    note TEXT,
          |    paid_at TEXT NOT NULL,
          |    created_at TEXT NOT NULL,
          |    reversed_at TEXT
          |)
          """.trimMargin(), 0)
      // Codes are unique per company, so two companies can each define the same code. is_custom
      // and archived are flags defaulting to 0.
      driver.execute(null, """
          |CREATE TABLE unit (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    code TEXT NOT NULL, -- UN/CEFACT rec 20 code, e.g. 'H87', 'HUR', 'MTR'
          |    name TEXT NOT NULL,
          |    is_custom INTEGER NOT NULL DEFAULT 0,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    UNIQUE(company_id, code)
          |)
          """.trimMargin(), 0)
      // net_price is TEXT with the string default '0'. Apart from company_id, unit_id is the only
      // declared foreign key; the three account and tax columns are plain text. sku is optional
      // and not unique, and catalog_item_sku_idx below only speeds lookups by it.
      driver.execute(null, """
          |CREATE TABLE catalog_item (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    sku TEXT,
          |    name TEXT NOT NULL,
          |    description TEXT,
          |    item_type TEXT NOT NULL DEFAULT 'SERVICE', -- SERVICE (Leistung) | PRODUCT (Material)
          |    unit_id TEXT REFERENCES unit(id),
          |    net_price TEXT NOT NULL DEFAULT '0', -- 4 decimals
          |    vat_code_id TEXT, -- FK to accounting.tax_code(id), read-only cross-feature reference
          |    revenue_account_id TEXT, -- FK to accounting.account(id)
          |    cost_account_id TEXT, -- FK to accounting.account(id)
          |    active INTEGER NOT NULL DEFAULT 1,
          |    notes TEXT,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Most settings carry defaults, so an INSERT naming only id, name, legal_name, street,
      // postal_code, city, created_at and updated_at succeeds and gets country DE, currency EUR,
      // chart SKR03, mode EUER, vat_liable 1, kleinunternehmer 0, basis SOLL, 14 payment-term
      // days, the two number patterns and pdf_template MODERN.
      driver.execute(null, """
          |CREATE TABLE company (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    legal_name TEXT NOT NULL,
          |    legal_form TEXT,
          |    owner_contact_person TEXT,
          |    street TEXT NOT NULL,
          |    postal_code TEXT NOT NULL,
          |    city TEXT NOT NULL,
          |    country_code TEXT NOT NULL DEFAULT 'DE',
          |    email TEXT,
          |    phone TEXT,
          |    website TEXT,
          |    tax_number TEXT,
          |    vat_id TEXT,
          |    business_id TEXT,
          |    tax_office TEXT,
          |    iban TEXT,
          |    bic TEXT,
          |    bank_name TEXT,
          |    logo_path TEXT,
          |    pdf_template TEXT NOT NULL DEFAULT 'MODERN',
          |    -- brand colour for the PDF designs ("#RRGGBB"); NULL = each design's own colour
          |    pdf_accent_color TEXT,
          |    default_currency TEXT NOT NULL DEFAULT 'EUR',
          |    chart_of_accounts TEXT NOT NULL DEFAULT 'SKR03',
          |    accounting_mode TEXT NOT NULL DEFAULT 'EUER',
          |    vat_liable INTEGER NOT NULL DEFAULT 1,
          |    kleinunternehmer INTEGER NOT NULL DEFAULT 0,
          |    vat_period_basis TEXT NOT NULL DEFAULT 'SOLL',
          |    default_payment_term_days INTEGER NOT NULL DEFAULT 14,
          |    default_invoice_prefix TEXT NOT NULL DEFAULT 'RE-{JJJJ}-{####}',
          |    default_quote_prefix TEXT NOT NULL DEFAULT 'AN-{JJJJ}-{####}',
          |    tax_adviser_name TEXT,
          |    tax_adviser_email TEXT,
          |    datev_consultant_number TEXT,
          |    datev_client_number TEXT,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL,
          |    -- Handelsregister (Amtsgericht / HRB), printed in the PDF footer. Kept LAST so that databases
          |    -- created before this column existed (ALTER TABLE ... ADD COLUMN appends) have the same column order.
          |    commercial_register TEXT
          |)
          """.trimMargin(), 0)
      // company_id is the primary key, so each company has at most one settings row, and deleting
      // the company deletes it through the cascade. backup_retention_count defaults to 10 and
      // fiscal_year_start_month to 1; no CHECK bounds the month to 1..12.
      driver.execute(null, """
          |CREATE TABLE company_settings (
          |    company_id TEXT NOT NULL PRIMARY KEY REFERENCES company(id) ON DELETE CASCADE,
          |    fiscal_year_start_month INTEGER NOT NULL DEFAULT 1,
          |    ustva_interval TEXT NOT NULL DEFAULT 'MONTHLY',
          |    backup_on_close INTEGER NOT NULL DEFAULT 1,
          |    backup_interval TEXT NOT NULL DEFAULT 'DAILY',
          |    backup_folder TEXT,
          |    backup_retention_count INTEGER NOT NULL DEFAULT 10,
          |    language TEXT NOT NULL DEFAULT 'de',
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // UNIQUE(company_id, year) allows one row per year value and company. start_date and
      // end_date are not checked against each other or against year.
      driver.execute(null, """
          |CREATE TABLE fiscal_year (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id) ON DELETE CASCADE,
          |    year INTEGER NOT NULL,
          |    start_date TEXT NOT NULL,
          |    end_date TEXT NOT NULL,
          |    closed INTEGER NOT NULL DEFAULT 0,
          |    UNIQUE(company_id, year)
          |)
          """.trimMargin(), 0)
      // Templates go with their company by cascade. is_default is a plain flag, and no constraint
      // stops two templates of the same kind from both having it set.
      driver.execute(null, """
          |CREATE TABLE text_template (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id) ON DELETE CASCADE,
          |    kind TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    body TEXT NOT NULL,
          |    applies_to_doc_type TEXT,
          |    is_default INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // UNIQUE(company_id, doc_type) allows one pattern per company and document type;
      // reset_yearly is a flag defaulting to 0.
      driver.execute(null, """
          |CREATE TABLE number_sequence (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id) ON DELETE CASCADE,
          |    doc_type TEXT NOT NULL,
          |    pattern TEXT NOT NULL,
          |    reset_yearly INTEGER NOT NULL DEFAULT 0,
          |    updated_at TEXT NOT NULL,
          |    UNIQUE(company_id, doc_type)
          |)
          """.trimMargin(), 0)
      // The key (company_id, doc_type, year) keeps a separate counter row per year, so a new year
      // starts from a new row while the same year continues the existing one. The CHECK rejects 0
      // and negative values, so the smallest allowed next_number is 1. The table has no declared
      // link to number_sequence beyond the shared company_id and doc_type values.
      driver.execute(null, """
          |CREATE TABLE number_sequence_counter (
          |    company_id TEXT NOT NULL REFERENCES company(id) ON DELETE CASCADE,
          |    doc_type TEXT NOT NULL,
          |    year INTEGER NOT NULL,
          |    next_number INTEGER NOT NULL DEFAULT 1 CHECK (next_number >= 1),
          |    updated_at TEXT NOT NULL,
          |    PRIMARY KEY (company_id, doc_type, year)
          |)
          """.trimMargin(), 0)
      // Profiles are not tied to any company. is_local_default defaults to 1, so every inserted
      // profile has that flag set unless the insert gives 0.
      driver.execute(null, """
          |CREATE TABLE user_profile (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    display_name TEXT NOT NULL,
          |    initials TEXT,
          |    is_local_default INTEGER NOT NULL DEFAULT 1,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Addresses have no owner column: customer and supplier rows point to them through
      // billing_address_id, shipping_address_id and address_id.
      driver.execute(null, """
          |CREATE TABLE address (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    street TEXT NOT NULL,
          |    address_line2 TEXT,
          |    postal_code TEXT NOT NULL,
          |    city TEXT NOT NULL,
          |    country_code TEXT NOT NULL DEFAULT 'DE'
          |)
          """.trimMargin(), 0)
      // customer_number is unique per company only. company_name, first_name and last_name are all
      // nullable and no CHECK links them to type; likewise, the schema has no CHECK tying
      // leitweg_id to tax_handling. merged_into_id refers back into this table.
      driver.execute(null, """
          |CREATE TABLE customer (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    customer_number TEXT NOT NULL,
          |    type TEXT NOT NULL DEFAULT 'COMPANY', -- COMPANY | PERSON
          |    company_name TEXT,
          |    first_name TEXT,
          |    last_name TEXT,
          |    billing_address_id TEXT REFERENCES address(id),
          |    shipping_address_id TEXT REFERENCES address(id),
          |    email TEXT,
          |    phone TEXT,
          |    website TEXT,
          |    vat_id TEXT,
          |    tax_number TEXT,
          |    country_code TEXT NOT NULL DEFAULT 'DE',
          |    language TEXT NOT NULL DEFAULT 'de',
          |    currency TEXT NOT NULL DEFAULT 'EUR',
          |    payment_terms_days INTEGER,
          |    tax_handling TEXT NOT NULL DEFAULT 'STANDARD',
          |    leitweg_id TEXT, -- required when tax_handling = 'PUBLIC_XRECHNUNG'
          |    invoice_format TEXT, -- 'ZUGFERD' | 'XRECHNUNG' | 'PDF' - sales feature reads this to pick the export format
          |    notes TEXT,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    merged_into_id TEXT REFERENCES customer(id), -- set by an explicit merge; never auto-set
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL,
          |    UNIQUE(company_id, customer_number)
          |)
          """.trimMargin(), 0)
      // One optional address, bank fields and default account and tax-code columns without foreign
      // keys; supplier_number is unique per company, and merged_into_id refers back into supplier.
      driver.execute(null, """
          |CREATE TABLE supplier (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    supplier_number TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    address_id TEXT REFERENCES address(id),
          |    email TEXT,
          |    phone TEXT,
          |    website TEXT,
          |    vat_id TEXT,
          |    tax_number TEXT,
          |    country_code TEXT NOT NULL DEFAULT 'DE',
          |    iban TEXT,
          |    bic TEXT,
          |    bank_name TEXT,
          |    payment_terms_days INTEGER,
          |    default_expense_account_id TEXT, -- FK to accounting.account(id), read-only cross-feature reference
          |    vat_default_tax_code_id TEXT, -- FK to accounting.tax_code(id), read-only cross-feature reference
          |    notes TEXT,
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    merged_into_id TEXT REFERENCES supplier(id),
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL,
          |    UNIQUE(company_id, supplier_number)
          |)
          """.trimMargin(), 0)
      // owner_type with owner_id names a customer or supplier row without a foreign key, so
      // deleting the owner does not by itself remove its contact persons.
      driver.execute(null, """
          |CREATE TABLE contact_person (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    owner_type TEXT NOT NULL, -- CUSTOMER | SUPPLIER
          |    owner_id TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    role TEXT,
          |    email TEXT,
          |    phone TEXT
          |)
          """.trimMargin(), 0)
      // Tag names are unique per company.
      driver.execute(null, """
          |CREATE TABLE tag (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    name TEXT NOT NULL,
          |    UNIQUE(company_id, name)
          |)
          """.trimMargin(), 0)
      // The composite primary key stops one tag from being attached twice to the same entity.
      // Deleting a tag removes its attachments by cascade, while entity_type and entity_id have no
      // foreign key.
      driver.execute(null, """
          |CREATE TABLE entity_tag (
          |    tag_id TEXT NOT NULL REFERENCES tag(id) ON DELETE CASCADE,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    PRIMARY KEY (tag_id, entity_type, entity_id)
          |)
          """.trimMargin(), 0)
      // Notes are deleted together with their customer through the cascade; company_id carries no
      // foreign key.
      driver.execute(null, """
          |CREATE TABLE customer_note (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL,
          |    customer_id TEXT NOT NULL REFERENCES customer(id) ON DELETE CASCADE,
          |    body TEXT NOT NULL,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // One counter per company and kind, starting at 1; unlike number_sequence_counter it has
      // neither a year column nor a CHECK on next_number.
      driver.execute(null, """
          |CREATE TABLE contact_number_counter (
          |    company_id TEXT NOT NULL,
          |    kind TEXT NOT NULL, -- CUSTOMER | SUPPLIER
          |    next_number INTEGER NOT NULL DEFAULT 1,
          |    PRIMARY KEY (company_id, kind)
          |)
          """.trimMargin(), 0)
      // The triple (company_id, entity_type, name) is unique, so one name may be reused across
      // entity types, such as for a customer mapping and a supplier mapping. delimiter and
      // encoding are required here, unlike in bank_import_template.
      driver.execute(null, """
          |CREATE TABLE import_mapping_template (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL,
          |    entity_type TEXT NOT NULL, -- CUSTOMER | SUPPLIER | ITEM
          |    name TEXT NOT NULL,
          |    delimiter TEXT NOT NULL,
          |    encoding TEXT NOT NULL,
          |    mapping_json TEXT NOT NULL, -- {"<csvColumnHeader>":"<targetField>"}
          |    created_at TEXT NOT NULL,
          |    UNIQUE(company_id, entity_type, name)
          |)
          """.trimMargin(), 0)
      // At most one row per company, holding an optional selected customer id; neither column has
      // a foreign key.
      driver.execute(null, """
          |CREATE TABLE customer_ui_state (
          |    company_id TEXT NOT NULL PRIMARY KEY,
          |    selected_customer_id TEXT
          |)
          """.trimMargin(), 0)
      // sha256 is indexed together with company_id but not unique, so the schema accepts the same
      // file content twice in one company. size_bytes defaults to 0, and storage_path and source
      // are required.
      driver.execute(null, """
          |CREATE TABLE document (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    sha256 TEXT NOT NULL,
          |    original_filename TEXT NOT NULL,
          |    mime_type TEXT NOT NULL,
          |    size_bytes INTEGER NOT NULL DEFAULT 0,
          |    import_timestamp TEXT NOT NULL,
          |    document_date TEXT,
          |    source TEXT NOT NULL, -- e.g. 'DRAG_DROP' | 'FILE_PICKER' | 'FOLDER_IMPORT' | 'SCAN' | 'GENERATED'
          |    -- Display tag for the Dokumente grid (design "DOKUMENTE"), e.g. 'XRechnung' | 'ZUGFeRD' | 'Scan' |
          |    -- 'Import' | 'PDF' | 'CAMT.053' | 'MT940'. Free text, set by whichever feature imports the file.
          |    format_tag TEXT,
          |    archive_status TEXT NOT NULL DEFAULT 'ACTIVE', -- ACTIVE | ARCHIVED
          |    storage_path TEXT NOT NULL,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // A document can be linked to several entities and an entity to several documents. Links
      // disappear with their document through the cascade, and no UNIQUE constraint stops the same
      // pair from being inserted twice.
      driver.execute(null, """
          |CREATE TABLE document_link (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_id TEXT NOT NULL REFERENCES document(id) ON DELETE CASCADE,
          |    entity_type TEXT NOT NULL, -- CUSTOMER|SUPPLIER|SALES_DOCUMENT|INCOMING_INVOICE|EXPENSE|BANK_TRANSACTION|JOURNAL_ENTRY
          |    entity_id TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per extracted field of a document, deleted with it by cascade; confidence is REAL
      // defaulting to 0, and field_value may be NULL.
      driver.execute(null, """
          |CREATE TABLE ocr_result (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_id TEXT NOT NULL REFERENCES document(id) ON DELETE CASCADE,
          |    field_name TEXT NOT NULL, -- SUPPLIER|INVOICE_NUMBER|DATE|GROSS|NET|VAT|IBAN|VAT_ID
          |    field_value TEXT,
          |    confidence REAL NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per company, removed with it by cascade. With the default margins, the content
      // band on the first page runs from 50 to 270 mm, 220 mm tall, and on follow pages from 27 to
      // 270 mm, 243 mm tall. The rule linking print_mandatory_footer to mandatory_on_letterhead
      // has no CHECK here.
      driver.execute(null, """
          |CREATE TABLE company_letterpaper (
          |    company_id TEXT NOT NULL PRIMARY KEY REFERENCES company(id) ON DELETE CASCADE,
          |    -- relative to the company directory, e.g. 'assets/letterhead-first.pdf' (or .png / .jpg); NULL = no letterhead
          |    first_file TEXT,
          |    follow_file TEXT,
          |    -- SAME = follow pages use the first-page letterhead, NONE = follow pages are plain, OWN = follow_file
          |    follow_mode TEXT NOT NULL DEFAULT 'SAME',
          |    show_return_line INTEGER NOT NULL DEFAULT 0,
          |    -- millimetres; *_top / bottom measured from the top edge of the page, left / right from the respective edge
          |    first_top_mm REAL NOT NULL DEFAULT 50,
          |    follow_top_mm REAL NOT NULL DEFAULT 27,
          |    bottom_mm REAL NOT NULL DEFAULT 270,
          |    left_mm REAL NOT NULL DEFAULT 25,
          |    right_mm REAL NOT NULL DEFAULT 20,
          |    -- compact footer with the mandatory invoice details (name, address, tax id, bank) drawn above the bottom content limit;
          |    -- default ON. It may only be switched off together with mandatory_on_letterhead (the user's confirmation).
          |    print_mandatory_footer INTEGER NOT NULL DEFAULT 1,
          |    -- "Mein Briefpapier enthält bereits Name, Anschrift, Steuernummer bzw. USt-IdNr. und Bankverbindung"
          |    mandatory_on_letterhead INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // One JSON layout per company, removed with it by cascade.
      driver.execute(null, """
          |CREATE TABLE company_pdf_layout (
          |    company_id TEXT NOT NULL PRIMARY KEY REFERENCES company(id) ON DELETE CASCADE,
          |    layout_json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // net, vat and gross are separate integer columns with no CHECK that net + vat equals gross,
      // so net 10000 and vat 1900 can sit next to any gross value. supplier_id and invoice_number
      // are optional, payment_status starts as OPEN, and journal_entry_id has no foreign key.
      driver.execute(null, """
          |CREATE TABLE incoming_invoice (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    supplier_id TEXT,
          |    invoice_number TEXT,
          |    invoice_date TEXT NOT NULL,
          |    due_date TEXT,
          |    net INTEGER NOT NULL,
          |    vat INTEGER NOT NULL,
          |    gross INTEGER NOT NULL,
          |    currency TEXT NOT NULL DEFAULT 'EUR',
          |    category_account_id TEXT,
          |    payment_status TEXT NOT NULL DEFAULT 'OPEN', -- OPEN|PARTIALLY_PAID|PAID|OVERDUE|CANCELLED
          |    document_id TEXT REFERENCES document(id),
          |    -- How this invoice entered the system: a structured e-invoice import, a PDF/image
          |    -- read by OCR, or manual entry. [einvoice_format] is only set for SOURCE = 'EINVOICE'.
          |    source TEXT NOT NULL DEFAULT 'MANUAL', -- MANUAL|EINVOICE|OCR
          |    einvoice_format TEXT, -- XRECHNUNG_CII|XRECHNUNG_UBL|ZUGFERD_EN16931
          |    buyer_reference TEXT, -- BT-10 (Leitweg-ID or generic buyer reference)
          |    -- Serialized ValidationReport (einvoice module) as JSON, kept verbatim for the side panel's
          |    -- "Pflichtfeld BT-10 fehlt" style checks. Null for MANUAL/OCR invoices.
          |    validation_report_json TEXT,
          |    notes TEXT,
          |    journal_entry_id TEXT,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Lines are removed with their invoice through the cascade. quantity, unit_price and
      // vat_rate are TEXT while net and vat_amount are integer cents. Unlike journal_entry_line,
      // position has no UNIQUE constraint, and account_id has no foreign key.
      driver.execute(null, """
          |CREATE TABLE incoming_invoice_line (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    incoming_invoice_id TEXT NOT NULL REFERENCES incoming_invoice(id) ON DELETE CASCADE,
          |    position INTEGER NOT NULL,
          |    description TEXT,
          |    quantity TEXT,
          |    unit_code TEXT,
          |    unit_price TEXT,
          |    net INTEGER NOT NULL,
          |    vat_rate TEXT,
          |    vat_amount INTEGER NOT NULL,
          |    account_id TEXT,
          |    -- Explicit input tax code of this line (e.g. VST19, VST7, VST_13B) - posting uses it instead of
          |    -- deriving a rate from rounded amounts. NULL = no Vorsteuer (0 % / not deductible).
          |    tax_code TEXT
          |)
          """.trimMargin(), 0)
      // Like incoming_invoice, gross, vat and net are independent integers with no CHECK between
      // them. payment_method defaults to BANK, and payment_account_id and category_account_id
      // carry no foreign key.
      driver.execute(null, """
          |CREATE TABLE expense (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    date TEXT NOT NULL,
          |    merchant TEXT,
          |    description TEXT,
          |    gross INTEGER NOT NULL,
          |    vat INTEGER NOT NULL,
          |    net INTEGER NOT NULL,
          |    vat_rate TEXT,
          |    -- Which asset moved: a concrete Bank/Kasse account, or 'PRIVATE' (Privatentnahme/
          |    -- -einlage, no concrete account - [payment_account_id] stays null in that case).
          |    payment_method TEXT NOT NULL DEFAULT 'BANK', -- BANK|CASH|PRIVATE
          |    payment_account_id TEXT,
          |    category_account_id TEXT,
          |    document_id TEXT REFERENCES document(id),
          |    journal_entry_id TEXT,
          |    notes TEXT,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // document_id is required, and receipt_document_idx below makes it unique, so each document
      // yields at most one receipt. No CHECK keeps resulting_expense_id and
      // resulting_incoming_invoice_id apart, so both may be set, and all guess columns are
      // nullable.
      driver.execute(null, """
          |CREATE TABLE receipt (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    document_id TEXT NOT NULL REFERENCES document(id),
          |    status TEXT NOT NULL DEFAULT 'BEREIT', -- BEREIT|PRUEFEN|GEBUCHT
          |    needs_review INTEGER NOT NULL DEFAULT 0, -- any OCR field confidence < 70
          |    merchant_guess TEXT,
          |    date_guess TEXT,
          |    gross_guess INTEGER,
          |    net_guess INTEGER,
          |    vat_guess INTEGER,
          |    payment_info TEXT, -- free text, e.g. "Bankumsatz 25.09. · girocard" / "Bar · Kasse" / "Offen · fällig ..."
          |    suggested_account_id TEXT,
          |    resulting_expense_id TEXT REFERENCES expense(id),
          |    resulting_incoming_invoice_id TEXT REFERENCES incoming_invoice(id),
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // doc_type and status are limited by CHECK to the listed uppercase words. number stays NULL
      // until assigned, and sales_document_number_idx covers only non-NULL numbers, so any count
      // of unnumbered documents coexist while two documents of the same type in one company cannot
      // share a number. Four columns refer back into this table. Using the formula in the existing
      // comment, due_payable 11900, paid 5000 and credited 1900 leave 11900 - 5000 - 1900 = 5000
      // outstanding.
      driver.execute(null, """
          |CREATE TABLE sales_document (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    doc_type TEXT NOT NULL CHECK (doc_type IN (
          |        'ANGEBOT', 'AUFTRAGSBESTAETIGUNG', 'LIEFERSCHEIN', 'RECHNUNG', 'ABSCHLAGSRECHNUNG',
          |        'SCHLUSSRECHNUNG', 'GUTSCHRIFT', 'MAHNUNG'
          |    )),
          |    status TEXT NOT NULL DEFAULT 'DRAFT' CHECK (status IN (
          |        'DRAFT', 'FINALIZED', 'SENT', 'PARTIALLY_PAID', 'PAID', 'OVERDUE', 'CANCELLED', 'CREDITED',
          |        'ACCEPTED', 'REJECTED', 'EXPIRED'
          |    )),
          |    number TEXT, -- assigned only at finalization
          |    issue_date TEXT NOT NULL,
          |    service_period_from TEXT,
          |    service_period_to TEXT,
          |    due_date TEXT,
          |    valid_until TEXT, -- ANGEBOT only ("Gültig bis")
          |    customer_id TEXT,
          |    currency TEXT NOT NULL DEFAULT 'EUR',
          |    export_format TEXT NOT NULL DEFAULT 'PDF', -- PDF | XRECHNUNG | ZUGFERD (per document)
          |    pdf_template TEXT, -- overrides company default when set (Modern|Klassisch|Minimal)
          |    -- BT-10 buyer reference / Leitweg-ID for XRechnung to public-sector buyers. `contacts.sq`'s
          |    -- `customer` table has no such field yet - kept here per-document instead so the
          |    -- format chooser can still default it (see SalesExportUseCase) without editing that table.
          |    buyer_reference TEXT,
          |    leitweg_id TEXT,
          |    subtotal_net_cents INTEGER NOT NULL DEFAULT 0,
          |    tax_total_cents INTEGER NOT NULL DEFAULT 0,
          |    grand_total_cents INTEGER NOT NULL DEFAULT 0,
          |    prepaid_cents INTEGER NOT NULL DEFAULT 0,
          |    due_payable_cents INTEGER NOT NULL DEFAULT 0,
          |    -- Payment progress: the only amount that may still change after finalization (with status).
          |    paid_cents INTEGER NOT NULL DEFAULT 0,
          |    -- Document chain links: Angebot->Auftrag->Lieferschein->Rechnung via
          |    -- source_document_id; Gutschrift/Mahnung -> the invoice they correct/chase via corrects_document_id;
          |    -- an Abschlags-/Schlussrechnung also carries parent_order_id (the AUFTRAGSBESTAETIGUNG it bills).
          |    source_document_id TEXT REFERENCES sales_document(id),
          |    corrects_document_id TEXT REFERENCES sales_document(id),
          |    parent_order_id TEXT REFERENCES sales_document(id),
          |    -- A LIEFERSCHEIN points here once one or more delivery notes are collected into an invoice
          |    -- ("several Lieferscheine -> one Rechnung"; the invoice keeps the 1:1 source_document_id
          |    -- of the first note only for display - the authoritative link for *every* note billed is this).
          |    billed_in_document_id TEXT REFERENCES sales_document(id),
          |    dunning_level INTEGER, -- MAHNUNG rows only
          |    dunning_fee_cents INTEGER,
          |    recurring_template_id TEXT, -- set on a document generated from a recurring template
          |    snapshot_json TEXT, -- full frozen snapshot (seller/buyer/tax ids/lines/tax calc/bank/legal text)
          |    hash TEXT,
          |    notes TEXT,
          |    reason TEXT, -- Gutschrift/Storno free-text reason
          |    -- JSON array of source document ids when this document was created from MULTIPLE sources (today:
          |    -- several LIEFERSCHEIN collected into one RECHNUNG). `source_document_id` still holds the first
          |    -- one for display/back-compat; this is the authoritative list for finalize-time processing.
          |    source_document_ids_json TEXT,
          |    -- Document discount in percent (frozen at finalization; each line's net already has it
          |    -- applied - kept so the e-invoice can state it as a document-level allowance, BG-20).
          |    document_discount_percent TEXT,
          |    -- Sum of finalized credit notes (Gutschrift/Rechnungskorrektur/Storno) applied against this
          |    -- invoice's receivable. Outstanding = due_payable - paid - credited. Mutable
          |    -- payment-progress column like paid_cents.
          |    credited_cents INTEGER NOT NULL DEFAULT 0,
          |    -- A full Storno (GUTSCHRIFT) names the invoice it reverses here - UNIQUE among non-drafts, so a
          |    -- document can be reversed at most once (DB-level guard).
          |    storno_of_document_id TEXT REFERENCES sales_document(id),
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT NOT NULL,
          |    finalized_at TEXT,
          |    sent_at TEXT,
          |    sent_manually INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Lines are removed with their document by cascade. quantity and unit_price are TEXT
      // defaulting to '0', and all cent columns default to 0. position has no UNIQUE constraint,
      // and catalog_item_id no foreign key.
      driver.execute(null, """
          |CREATE TABLE sales_line (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sales_document_id TEXT NOT NULL REFERENCES sales_document(id) ON DELETE CASCADE,
          |    position INTEGER NOT NULL,
          |    catalog_item_id TEXT,
          |    line_type TEXT NOT NULL DEFAULT 'ITEM', -- ITEM | TEXT | DISCOUNT
          |    name TEXT NOT NULL,
          |    description TEXT,
          |    quantity TEXT NOT NULL DEFAULT '0',
          |    unit_code TEXT,
          |    unit_price TEXT NOT NULL DEFAULT '0',
          |    discount_percent TEXT,
          |    discount_amount_cents INTEGER,
          |    net_cents INTEGER NOT NULL DEFAULT 0,
          |    vat_category TEXT,
          |    vat_rate TEXT,
          |    tax_amount_cents INTEGER NOT NULL DEFAULT 0,
          |    gross_cents INTEGER NOT NULL DEFAULT 0,
          |    -- SERVICE (Leistung) | PRODUCT (Material/Lieferung) - decides igL vs. EU service / Ausfuhr vs.
          |    -- nicht steuerbare Drittlandsleistung. NULL = taken from the catalog item, else goods.
          |    item_kind TEXT
          |)
          """.trimMargin(), 0)
      // One row per VAT group of a sales document, removed with it by cascade. No UNIQUE stops two
      // rows with the same vat_category and vat_rate on one document.
      driver.execute(null, """
          |CREATE TABLE invoice_tax_summary (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sales_document_id TEXT NOT NULL REFERENCES sales_document(id) ON DELETE CASCADE,
          |    vat_category TEXT NOT NULL,
          |    vat_rate TEXT NOT NULL,
          |    net_basis_cents INTEGER NOT NULL,
          |    vat_amount_cents INTEGER NOT NULL,
          |    exemption_reason TEXT,
          |    -- The explicit tax code (TaxCodeRegistry, e.g. UST19, KLEINUNTERNEHMER, INNERGEM_LIEFERUNG) this
          |    -- VAT group posts with - never guessed from the EN 16931 category.
          |    tax_code TEXT
          |)
          """.trimMargin(), 0)
      // interval defaults to MONTHLY and next_run_date is required. last_generated_document_id is
      // the only declared reference to sales_document; the template body lives in
      // sales_document_template_json.
      driver.execute(null, """
          |CREATE TABLE recurring_template (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    name TEXT NOT NULL,
          |    sales_document_template_json TEXT NOT NULL,
          |    interval TEXT NOT NULL DEFAULT 'MONTHLY', -- MONTHLY | QUARTERLY | YEARLY
          |    next_run_date TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    last_generated_document_id TEXT REFERENCES sales_document(id)
          |)
          """.trimMargin(), 0)
      // UNIQUE(company_id, level) allows one configuration per level and company. fee_cents
      // defaults to 0, days_after_due is required, and text_template_id has no foreign key.
      driver.execute(null, """
          |CREATE TABLE dunning_level_config (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    level INTEGER NOT NULL, -- 1=Zahlungserinnerung, 2=Mahnung 1, 3=Mahnung 2, 4=letzte Mahnung
          |    name TEXT NOT NULL,
          |    fee_cents INTEGER NOT NULL DEFAULT 0,
          |    interest_percent TEXT,
          |    days_after_due INTEGER NOT NULL,
          |    text_template_id TEXT,
          |    UNIQUE(company_id, level)
          |)
          """.trimMargin(), 0)
      // sales_document_id is a required reference, while bank_transaction_id is optional and
      // undeclared, so an allocation can exist without any bank transaction. amount_cents has no
      // sign CHECK, and payment_type defaults to BANK.
      driver.execute(null, """
          |CREATE TABLE payment_allocation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sales_document_id TEXT NOT NULL REFERENCES sales_document(id),
          |    bank_transaction_id TEXT,
          |    amount_cents INTEGER NOT NULL,
          |    allocated_at TEXT NOT NULL,
          |    payment_type TEXT NOT NULL DEFAULT 'BANK', -- BANK | MANUAL | CASH | REFUND (credit note paid out)
          |    manual_note TEXT
          |)
          """.trimMargin(), 0)
      // The four-part UNIQUE key allows one row per period: MONTH 3 and QUARTER 3 of the same year
      // are distinct rows because period_type differs. The ranges in the comment have no CHECK,
      // and status starts as OPEN.
      driver.execute(null, """
          |CREATE TABLE tax_period (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    period_type TEXT NOT NULL, -- MONTH | QUARTER | YEAR
          |    year INTEGER NOT NULL,
          |    period_number INTEGER NOT NULL, -- 1..12 (MONTH), 1..4 (QUARTER), 1 (YEAR)
          |    status TEXT NOT NULL DEFAULT 'OPEN', -- OPEN | PREPARED | EXPORTED
          |    status_changed_at TEXT,
          |    UNIQUE(company_id, period_type, year, period_number)
          |)
          """.trimMargin(), 0)
      // period_id is optional, so a snapshot may exist without a tax period; data_json holds the
      // content, and hash may be NULL.
      driver.execute(null, """
          |CREATE TABLE report_snapshot (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    report_type TEXT NOT NULL, -- USTVA | EUER | USTUEBERSICHT | ...
          |    period_id TEXT REFERENCES tax_period(id),
          |    generated_at TEXT NOT NULL,
          |    data_json TEXT NOT NULL,
          |    hash TEXT
          |)
          """.trimMargin(), 0)
      // company_id is the primary key, giving at most one row per company; unlike
      // company_settings, there is no ON DELETE CASCADE.
      driver.execute(null, """
          |CREATE TABLE tax_settings (
          |    company_id TEXT NOT NULL PRIMARY KEY REFERENCES company(id),
          |    -- Dauerfristverlängerung (§§ 46-48 UStDV): the UStVA is due one month later.
          |    dauerfristverlaengerung INTEGER NOT NULL DEFAULT 0,
          |    -- Festgesetzte Sondervorauszahlung (Kz 39) in cents; NULL = 1/11 of the previous year's Vorauszahlungen.
          |    sondervorauszahlung_cents INTEGER,
          |    -- DATEV header field "Festschreibung" of exported Buchungsstapel (1 = festgeschrieben on import).
          |    datev_festschreibung INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The primary key gives each customer or supplier of a company at most one account number,
      // and UNIQUE(company_id, account_number) stops two parties of that company from sharing one.
      // party_id carries no foreign key.
      driver.execute(null, """
          |CREATE TABLE datev_person_account (
          |    company_id TEXT NOT NULL REFERENCES company(id),
          |    party_type TEXT NOT NULL, -- CUSTOMER | SUPPLIER
          |    party_id TEXT NOT NULL,
          |    account_number TEXT NOT NULL,
          |    PRIMARY KEY (company_id, party_type, party_id),
          |    UNIQUE (company_id, account_number)
          |)
          """.trimMargin(), 0)
      // The index statements follow here because every table now exists. This one serves lookups
      // of accounts by company and role, the pair the account comment describes for resolving
      // posting accounts.
      driver.execute(null, "CREATE INDEX account_company_role_idx ON account(company_id, role)", 0)
      // Ending the key with id gives entries with equal booking dates a fixed order, so a query
      // for one company ordered by booking_date and then id can read rows straight from the index.
      driver.execute(null,
          "CREATE INDEX journal_entry_company_date_idx ON journal_entry(company_id, booking_date, id)",
          0)
      // Same order with status inserted after company_id, for listings filtered to one status such
      // as DRAFT or FINAL.
      driver.execute(null,
          "CREATE INDEX journal_entry_company_status_date_idx ON journal_entry(company_id, status, booking_date, id)",
          0)
      // Finds the entries that refer to a given source entity type and id.
      driver.execute(null,
          "CREATE INDEX journal_entry_source_idx ON journal_entry(source_entity_type, source_entity_id)",
          0)
      // Leads with account_id and carries journal_entry_id, so all entries touching one account
      // are found without reading the lines table.
      driver.execute(null, "CREATE INDEX journal_entry_line_account_idx ON journal_entry_line(account_id, journal_entry_id)",
          0)
      driver.execute(null, "CREATE INDEX journal_entry_line_tax_code_idx ON journal_entry_line(tax_code_id)",
          0)
      driver.execute(null, "CREATE INDEX journal_entry_line_partner_idx ON journal_entry_line(partner_type, partner_id)",
          0)
      // Open items per company and party, ordered by due date.
      driver.execute(null, "CREATE INDEX open_item_company_party_idx ON open_item(company_id, party_type, party_id, due_date)",
          0)
      // Open items per company, party type and status, ordered by due date.
      driver.execute(null, "CREATE INDEX open_item_company_status_idx ON open_item(company_id, party_type, status, due_date)",
          0)
      // Partial unique index: each sales document may have at most one open item, while rows whose
      // sales_document_id is NULL fall outside the index and never collide.
      driver.execute(null, "CREATE UNIQUE INDEX open_item_sales_document_idx ON open_item(sales_document_id) WHERE sales_document_id IS NOT NULL",
          0)
      // The same rule for incoming invoices: at most one open item each, with NULLs excluded.
      driver.execute(null, "CREATE UNIQUE INDEX open_item_incoming_invoice_idx ON open_item(incoming_invoice_id) WHERE incoming_invoice_id IS NOT NULL",
          0)
      driver.execute(null, "CREATE INDEX audit_event_entity_idx ON audit_event(entity_type, entity_id)",
          0)
      driver.execute(null, "CREATE INDEX audit_event_ts_idx ON audit_event(ts)", 0)
      // Unique, so two events can never share a sequence number; an insert repeating an existing
      // sequence fails.
      driver.execute(null, "CREATE UNIQUE INDEX audit_event_sequence_idx ON audit_event(sequence)",
          0)
      // Fires before any UPDATE of audit_event, and RAISE(ABORT) cancels the statement with the
      // given message, leaving the row unchanged. With no WHEN clause and no column list, it
      // applies to every row and every column.
      driver.execute(null, """
          |CREATE TRIGGER audit_event_no_update
          |BEFORE UPDATE ON audit_event
          |BEGIN
          |    SELECT RAISE(ABORT, 'audit_event is append-only and cannot be updated');
          |END
          """.trimMargin(), 0)
      // Same guard for DELETE; together with the two triggers and the unique sequence index,
      // inserting new rows is the only change the table accepts.
      driver.execute(null, """
          |CREATE TRIGGER audit_event_no_delete
          |BEFORE DELETE ON audit_event
          |BEGIN
          |    SELECT RAISE(ABORT, 'audit_event is append-only and cannot be deleted');
          |END
          """.trimMargin(), 0)
      // Backups per company, ordered by creation time.
      driver.execute(null, "CREATE INDEX backup_metadata_company_idx ON backup_metadata(company_id, created_at)",
          0)
      driver.execute(null, "CREATE INDEX bank_account_company_idx ON bank_account(company_id, active)",
          0)
      driver.execute(null, "CREATE INDEX bank_import_account_idx ON bank_import(bank_account_id)", 0)
      // Transactions of one account filtered by status, such as all UNMATCHED rows.
      driver.execute(null, "CREATE INDEX bank_transaction_account_idx ON bank_transaction(bank_account_id, status)",
          0)
      // DESC on booking_date and id matches a newest-first listing per account, with id breaking
      // ties between equal dates.
      driver.execute(null, "CREATE INDEX bank_transaction_page_idx ON bank_transaction(bank_account_id, booking_date DESC, id DESC)",
          0)
      // The same newest-first order across all accounts.
      driver.execute(null, "CREATE INDEX bank_transaction_date_idx ON bank_transaction(booking_date DESC, id DESC)",
          0)
      // Finds all transactions brought in by one import.
      driver.execute(null, "CREATE INDEX bank_transaction_import_idx ON bank_transaction(bank_import_id)",
          0)
      // Allocations of one bank transaction, used to collect the split rows the table comment
      // describes.
      driver.execute(null, "CREATE INDEX reconciliation_allocation_transaction_idx ON reconciliation_allocation(bank_transaction_id)",
          0)
      // Reverse lookup: all allocations pointing at one target.
      driver.execute(null, "CREATE INDEX reconciliation_allocation_target_idx ON reconciliation_allocation(target_type, target_id)",
          0)
      driver.execute(null, "CREATE INDEX payment_sales_document_idx ON payment(sales_document_id)",
          0)
      driver.execute(null, "CREATE INDEX payment_incoming_invoice_idx ON payment(incoming_invoice_id)",
          0)
      driver.execute(null, "CREATE INDEX payment_bank_transaction_idx ON payment(bank_transaction_id)",
          0)
      // Active catalog items per company.
      driver.execute(null, "CREATE INDEX catalog_item_company_idx ON catalog_item(company_id, active)",
          0)
      // Not unique, so it speeds SKU lookups without preventing two items of one company from
      // sharing a SKU.
      driver.execute(null, "CREATE INDEX catalog_item_sku_idx ON catalog_item(company_id, sku)", 0)
      driver.execute(null, "CREATE INDEX fiscal_year_company_idx ON fiscal_year(company_id)", 0)
      driver.execute(null, "CREATE INDEX text_template_company_idx ON text_template(company_id, kind)",
          0)
      // Archived and non-archived customers per company.
      driver.execute(null, "CREATE INDEX customer_company_idx ON customer(company_id, archived)", 0)
      // Non-unique lookups by VAT id and, on the next line, by email, within one company.
      driver.execute(null, "CREATE INDEX customer_vat_idx ON customer(company_id, vat_id)", 0)
      driver.execute(null, "CREATE INDEX customer_email_idx ON customer(company_id, email)", 0)
      // Suppliers per company and archived flag, then by VAT id on the next line.
      driver.execute(null, "CREATE INDEX supplier_company_idx ON supplier(company_id, archived)", 0)
      driver.execute(null, "CREATE INDEX supplier_vat_idx ON supplier(company_id, vat_id)", 0)
      driver.execute(null, "CREATE INDEX contact_person_owner_idx ON contact_person(owner_type, owner_id)",
          0)
      driver.execute(null, "CREATE INDEX customer_note_customer_idx ON customer_note(customer_id)", 0)
      driver.execute(null, "CREATE INDEX document_company_idx ON document(company_id)", 0)
      // Non-unique, so finding the same content again is a lookup, not a constraint.
      driver.execute(null, "CREATE INDEX document_sha256_idx ON document(company_id, sha256)", 0)
      driver.execute(null, "CREATE INDEX document_link_document_idx ON document_link(document_id)", 0)
      // Finds every document linked to one entity.
      driver.execute(null, "CREATE INDEX document_link_entity_idx ON document_link(entity_type, entity_id)",
          0)
      driver.execute(null, "CREATE INDEX ocr_result_document_idx ON ocr_result(document_id)", 0)
      // Incoming invoices per company and payment status.
      driver.execute(null, "CREATE INDEX incoming_invoice_company_idx ON incoming_invoice(company_id, payment_status)",
          0)
      driver.execute(null, "CREATE INDEX incoming_invoice_supplier_idx ON incoming_invoice(supplier_id)",
          0)
      // Non-unique, so the schema itself admits invoices that repeat a supplier's invoice number;
      // a search for such repeats can use this index.
      driver.execute(null, "CREATE INDEX incoming_invoice_dup_number_idx ON incoming_invoice(company_id, supplier_id, invoice_number)",
          0)
      // Likewise non-unique, indexing supplier, gross amount and invoice date, so rows agreeing on
      // all three are found quickly.
      driver.execute(null, "CREATE INDEX incoming_invoice_dup_amount_idx ON incoming_invoice(company_id, supplier_id, gross, invoice_date)",
          0)
      driver.execute(null, "CREATE INDEX incoming_invoice_line_invoice_idx ON incoming_invoice_line(incoming_invoice_id)",
          0)
      // Expenses per company ordered by date.
      driver.execute(null, "CREATE INDEX expense_company_idx ON expense(company_id, date)", 0)
      // Receipts per company and status.
      driver.execute(null, "CREATE INDEX receipt_company_idx ON receipt(company_id, status)", 0)
      // Unique: a second receipt for the same document_id fails.
      driver.execute(null, "CREATE UNIQUE INDEX receipt_document_idx ON receipt(document_id)", 0)
      // Partial unique index: numbers must be unique per company and doc_type, while NULL numbers
      // are excluded and never collide.
      driver.execute(null, "CREATE UNIQUE INDEX sales_document_number_idx ON sales_document(company_id, doc_type, number) WHERE number IS NOT NULL",
          0)
      // Documents per company filtered by type and status.
      driver.execute(null, "CREATE INDEX sales_document_company_idx ON sales_document(company_id, doc_type, status)",
          0)
      driver.execute(null, "CREATE INDEX sales_document_customer_idx ON sales_document(customer_id)",
          0)
      // The next five indexes serve lookups along the chain columns and due dates, such as finding
      // every document whose source_document_id names a given document.
      driver.execute(null, "CREATE INDEX sales_document_source_idx ON sales_document(source_document_id)",
          0)
      driver.execute(null, "CREATE INDEX sales_document_corrects_idx ON sales_document(corrects_document_id)",
          0)
      driver.execute(null, "CREATE INDEX sales_document_parent_order_idx ON sales_document(parent_order_id)",
          0)
      driver.execute(null, "CREATE INDEX sales_document_billed_in_idx ON sales_document(billed_in_document_id)",
          0)
      driver.execute(null, "CREATE INDEX sales_document_due_date_idx ON sales_document(company_id, due_date)",
          0)
      // Holds every column of its list of eleven, so a query that filters and sorts on these and
      // selects only them can be answered from the index without reading the table.
      driver.execute(null,
          "CREATE INDEX sales_document_list_idx ON sales_document(company_id, doc_type, issue_date, created_at, id, status, due_date, valid_until, grand_total_cents, number, customer_id)",
          0)
      // Partial unique index: among non-draft documents, storno_of_document_id may name a given
      // document once. Any number of DRAFT rows may name the same one, but finalizing a second
      // storno of it fails.
      driver.execute(null, """
          |CREATE UNIQUE INDEX sales_document_storno_once_idx ON sales_document(storno_of_document_id)
          |WHERE storno_of_document_id IS NOT NULL AND status != 'DRAFT'
          """.trimMargin(), 0)
      // Partial unique index: per parent_order_id at most one SCHLUSSRECHNUNG outside DRAFT and
      // CANCELLED. A cancelled one leaves the index, so a new final invoice for the same order can
      // then be finalized.
      driver.execute(null, """
          |CREATE UNIQUE INDEX sales_document_one_final_invoice_idx ON sales_document(parent_order_id)
          |WHERE doc_type = 'SCHLUSSRECHNUNG' AND status NOT IN ('DRAFT', 'CANCELLED')
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX sales_line_document_idx ON sales_line(sales_document_id)",
          0)
      driver.execute(null, "CREATE INDEX invoice_tax_summary_document_idx ON invoice_tax_summary(sales_document_id)",
          0)
      // Allocations per sales document.
      driver.execute(null, "CREATE INDEX payment_allocation_document_idx ON payment_allocation(sales_document_id)",
          0)
      // Snapshots per company and report type.
      driver.execute(null, "CREATE INDEX report_snapshot_company_idx ON report_snapshot(company_id, report_type)",
          0)
      // FTS5 table: title and body are tokenised for MATCH queries, while entity_type and
      // entity_id are stored but UNINDEXED, so they can be returned but not matched. If the SQLite
      // build has no fts5 module, this statement fails and create fails with it.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE search_index USING fts5(
          |    entity_type UNINDEXED,
          |    entity_id UNINDEXED,
          |    title,
          |    body
          |)
          """.trimMargin(), 0)
      // QueryResult.Unit is the ready-made synchronous result, matching the
      // QueryResult.Value<Unit> type the schema declares.
      return QueryResult.Unit
    }

    // Executes no statements and ignores all its arguments, as the suppressed unused-parameter
    // warning reflects. It returns QueryResult.Unit for any oldVersion and newVersion, and invokes
    // none of the AfterVersion callbacks.
    @Suppress("UNUSED_PARAMETER")
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
