/*
 * Gives typed SQLite access, through SQLDelight, to company master data: the company row, its
 * settings, fiscal years, text templates, number sequences with yearly counters and local user
 * profiles, plus counts and checks over sales documents, journal entries and audit events. Each
 * read has two overloads: one takes a column-by-column mapper, the other uses it to build the
 * row's data class, and both return a Query that listens on one table. Each write binds its
 * arguments in placeholder order, then calls notifyQueries with the tables it touched so listening
 * queries refresh. Instant and LocalDate values are stored as text through injected column
 * adapters.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Holds one SqlDriver and one adapter per table whose columns are not plain strings, longs or
 * booleans. Every read decodes timestamps and dates with the same adapter that the matching write
 * used to encode them, so swapping an adapter changes both sides at once. TransacterImpl supplies
 * transaction support and notifyQueries; a caller that needs several statements to commit together
 * wraps them in transaction { } on this object.
 */
@Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","UNCHECKED_CAST","ERROR_COMPILE_TIME_VALUE")
public class CompanyQueries(
  driver: SqlDriver,
  private val companyAdapter: Company.Adapter,
  private val company_settingsAdapter: Company_settings.Adapter,
  private val fiscal_yearAdapter: Fiscal_year.Adapter,
  private val text_templateAdapter: Text_template.Adapter,
  private val number_sequenceAdapter: Number_sequence.Adapter,
  private val number_sequence_counterAdapter: Number_sequence_counter.Adapter,
  private val user_profileAdapter: User_profile.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads column positions 0 to 37 in the exact order of the SELECT list in
   * SelectCompanyByIdQuery. Adding or reordering a column there means shifting every index here.
   * Columns read with !! are declared non-null, and a NULL in any of them throws a
   * NullPointerException while mapping. Indexes 35 and 36 are stored as text and turned into
   * Instant by the company adapter. The query yields zero or one row for a given id, so callers
   * pick executeAsOneOrNull or executeAsOne.
   */
  public fun <T : Any> selectCompanyById(id: String, mapper: (
    id: String,
    name: String,
    legal_name: String,
    legal_form: String?,
    owner_contact_person: String?,
    street: String,
    postal_code: String,
    city: String,
    country_code: String,
    email: String?,
    phone: String?,
    website: String?,
    tax_number: String?,
    vat_id: String?,
    business_id: String?,
    tax_office: String?,
    iban: String?,
    bic: String?,
    bank_name: String?,
    logo_path: String?,
    pdf_template: String,
    pdf_accent_color: String?,
    default_currency: String,
    chart_of_accounts: String,
    accounting_mode: String,
    vat_liable: Boolean,
    kleinunternehmer: Boolean,
    vat_period_basis: String,
    default_payment_term_days: Long,
    default_invoice_prefix: String,
    default_quote_prefix: String,
    tax_adviser_name: String?,
    tax_adviser_email: String?,
    datev_consultant_number: String?,
    datev_client_number: String?,
    created_at: Instant,
    updated_at: Instant,
    commercial_register: String?,
  ) -> T): Query<T> = SelectCompanyByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getBoolean(25)!!,
      cursor.getBoolean(26)!!,
      cursor.getString(27)!!,
      cursor.getLong(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!,
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      companyAdapter.created_atAdapter.decode(cursor.getString(35)!!),
      companyAdapter.updated_atAdapter.decode(cursor.getString(36)!!),
      cursor.getString(37)
    )
  }

  /**
   * Maps the row straight into Company with fields in declaration order. The lambda's first
   * parameter is named id_ so that it does not shadow the method's own id argument.
   */
  public fun selectCompanyById(id: String): Query<Company> = selectCompanyById(id) { id_,
      name,
      legal_name,
      legal_form,
      owner_contact_person,
      street,
      postal_code,
      city,
      country_code,
      email,
      phone,
      website,
      tax_number,
      vat_id,
      business_id,
      tax_office,
      iban,
      bic,
      bank_name,
      logo_path,
      pdf_template,
      pdf_accent_color,
      default_currency,
      chart_of_accounts,
      accounting_mode,
      vat_liable,
      kleinunternehmer,
      vat_period_basis,
      default_payment_term_days,
      default_invoice_prefix,
      default_quote_prefix,
      tax_adviser_name,
      tax_adviser_email,
      datev_consultant_number,
      datev_client_number,
      created_at,
      updated_at,
      commercial_register ->
    Company(
      id_,
      name,
      legal_name,
      legal_form,
      owner_contact_person,
      street,
      postal_code,
      city,
      country_code,
      email,
      phone,
      website,
      tax_number,
      vat_id,
      business_id,
      tax_office,
      iban,
      bic,
      bank_name,
      logo_path,
      pdf_template,
      pdf_accent_color,
      default_currency,
      chart_of_accounts,
      accounting_mode,
      vat_liable,
      kleinunternehmer,
      vat_period_basis,
      default_payment_term_days,
      default_invoice_prefix,
      default_quote_prefix,
      tax_adviser_name,
      tax_adviser_email,
      datev_consultant_number,
      datev_client_number,
      created_at,
      updated_at,
      commercial_register
    )
  }

  /**
   * Has no parameters, so it is built with the Query factory instead of an inner class. It listens
   * on "company", which means any insert, update or delete below that emits "company" re-runs it.
   * Rows come back sorted by name, and rows with equal names have no defined order among
   * themselves.
   */
  public fun <T : Any> selectAllCompanies(mapper: (
    id: String,
    name: String,
    legal_name: String,
    legal_form: String?,
    owner_contact_person: String?,
    street: String,
    postal_code: String,
    city: String,
    country_code: String,
    email: String?,
    phone: String?,
    website: String?,
    tax_number: String?,
    vat_id: String?,
    business_id: String?,
    tax_office: String?,
    iban: String?,
    bic: String?,
    bank_name: String?,
    logo_path: String?,
    pdf_template: String,
    pdf_accent_color: String?,
    default_currency: String,
    chart_of_accounts: String,
    accounting_mode: String,
    vat_liable: Boolean,
    kleinunternehmer: Boolean,
    vat_period_basis: String,
    default_payment_term_days: Long,
    default_invoice_prefix: String,
    default_quote_prefix: String,
    tax_adviser_name: String?,
    tax_adviser_email: String?,
    datev_consultant_number: String?,
    datev_client_number: String?,
    created_at: Instant,
    updated_at: Instant,
    commercial_register: String?,
  ) -> T): Query<T> = Query(1_878_541_793, arrayOf("company"), driver, "company.sq",
      "selectAllCompanies",
      "SELECT company.id, company.name, company.legal_name, company.legal_form, company.owner_contact_person, company.street, company.postal_code, company.city, company.country_code, company.email, company.phone, company.website, company.tax_number, company.vat_id, company.business_id, company.tax_office, company.iban, company.bic, company.bank_name, company.logo_path, company.pdf_template, company.pdf_accent_color, company.default_currency, company.chart_of_accounts, company.accounting_mode, company.vat_liable, company.kleinunternehmer, company.vat_period_basis, company.default_payment_term_days, company.default_invoice_prefix, company.default_quote_prefix, company.tax_adviser_name, company.tax_adviser_email, company.datev_consultant_number, company.datev_client_number, company.created_at, company.updated_at, company.commercial_register FROM company ORDER BY name") {
      // Uses the same index-to-column mapping as selectCompanyById, because both SELECT lists name
      // the same 38 columns in the same order. A change to one list must be repeated in the other.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getBoolean(25)!!,
      cursor.getBoolean(26)!!,
      cursor.getString(27)!!,
      cursor.getLong(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!,
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      companyAdapter.created_atAdapter.decode(cursor.getString(35)!!),
      companyAdapter.updated_atAdapter.decode(cursor.getString(36)!!),
      cursor.getString(37)
    )
  }

  /**
   * Builds one Company per row, in the name order set by the SQL.
   */
  public fun selectAllCompanies(): Query<Company> = selectAllCompanies { id, name, legal_name,
      legal_form, owner_contact_person, street, postal_code, city, country_code, email, phone,
      website, tax_number, vat_id, business_id, tax_office, iban, bic, bank_name, logo_path,
      pdf_template, pdf_accent_color, default_currency, chart_of_accounts, accounting_mode,
      vat_liable, kleinunternehmer, vat_period_basis, default_payment_term_days,
      default_invoice_prefix, default_quote_prefix, tax_adviser_name, tax_adviser_email,
      datev_consultant_number, datev_client_number, created_at, updated_at, commercial_register ->
    Company(
      id,
      name,
      legal_name,
      legal_form,
      owner_contact_person,
      street,
      postal_code,
      city,
      country_code,
      email,
      phone,
      website,
      tax_number,
      vat_id,
      business_id,
      tax_office,
      iban,
      bic,
      bank_name,
      logo_path,
      pdf_template,
      pdf_accent_color,
      default_currency,
      chart_of_accounts,
      accounting_mode,
      vat_liable,
      kleinunternehmer,
      vat_period_basis,
      default_payment_term_days,
      default_invoice_prefix,
      default_quote_prefix,
      tax_adviser_name,
      tax_adviser_email,
      datev_consultant_number,
      datev_client_number,
      created_at,
      updated_at,
      commercial_register
    )
  }

  /**
   * Reads the single settings row keyed by company_id. There is no row until upsertCompanySettings
   * has run for that company, so the query yields nothing before then. Index 8 is decoded with the
   * company_settings adapter, not the company adapter.
   */
  public fun <T : Any> selectCompanySettings(company_id: String, mapper: (
    company_id: String,
    fiscal_year_start_month: Long,
    ustva_interval: String,
    backup_on_close: Boolean,
    backup_interval: String,
    backup_folder: String?,
    backup_retention_count: Long,
    language: String,
    updated_at: Instant,
  ) -> T): Query<T> = SelectCompanySettingsQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      company_settingsAdapter.updated_atAdapter.decode(cursor.getString(8)!!)
    )
  }

  /**
   * Wraps each settings row in Company_settings, with company_id_ renamed so it does not shadow
   * the argument.
   */
  public fun selectCompanySettings(company_id: String): Query<Company_settings> =
      selectCompanySettings(company_id) { company_id_, fiscal_year_start_month, ustva_interval,
      backup_on_close, backup_interval, backup_folder, backup_retention_count, language,
      updated_at ->
    Company_settings(
      company_id_,
      fiscal_year_start_month,
      ustva_interval,
      backup_on_close,
      backup_interval,
      backup_folder,
      backup_retention_count,
      language,
      updated_at
    )
  }

  /**
   * Returns every fiscal year of the company in ascending year order. The start and end dates are
   * decoded from text with the fiscal_year adapters.
   */
  public fun <T : Any> selectFiscalYearsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    year: Long,
    start_date: LocalDate,
    end_date: LocalDate,
    closed: Boolean,
  ) -> T): Query<T> = SelectFiscalYearsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      fiscal_yearAdapter.start_dateAdapter.decode(cursor.getString(3)!!),
      fiscal_yearAdapter.end_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!
    )
  }

  /**
   * Maps rows to Fiscal_year in the same ascending-year order.
   */
  public fun selectFiscalYearsByCompany(company_id: String): Query<Fiscal_year> =
      selectFiscalYearsByCompany(company_id) { id, company_id_, year, start_date, end_date, closed
    ->
    Fiscal_year(
      id,
      company_id_,
      year,
      start_date,
      end_date,
      closed
    )
  }

  /**
   * Finds the fiscal year whose start_date to end_date range contains the given date, with both
   * ends included. If ranges overlap, several rows can match. If none covers the date, the result
   * is empty.
   */
  public fun <T : Any> selectFiscalYearFor(
    company_id: String,
    start_date: LocalDate,
    mapper: (
      id: String,
      company_id: String,
      year: Long,
      start_date: LocalDate,
      end_date: LocalDate,
      closed: Boolean,
    ) -> T,
  ): Query<T> = SelectFiscalYearForQuery(company_id, start_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      fiscal_yearAdapter.start_dateAdapter.decode(cursor.getString(3)!!),
      fiscal_yearAdapter.end_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getBoolean(5)!!
    )
  }

  /**
   * start_date_ keeps the row's start date apart from the lookup date passed in as start_date.
   */
  public fun selectFiscalYearFor(company_id: String, start_date: LocalDate): Query<Fiscal_year> =
      selectFiscalYearFor(company_id, start_date) { id, company_id_, year, start_date_, end_date,
      closed ->
    Fiscal_year(
      id,
      company_id_,
      year,
      start_date_,
      end_date,
      closed
    )
  }

  /**
   * Lists all templates of a company, sorted by kind and then by name, so templates of one kind
   * come back together.
   */
  public fun <T : Any> selectTextTemplatesByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    kind: String,
    name: String,
    body: String,
    applies_to_doc_type: String?,
    is_default: Boolean,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectTextTemplatesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      text_templateAdapter.created_atAdapter.decode(cursor.getString(7)!!),
      text_templateAdapter.updated_atAdapter.decode(cursor.getString(8)!!)
    )
  }

  /**
   * Maps each row to Text_template, keeping the kind-then-name order.
   */
  public fun selectTextTemplatesByCompany(company_id: String): Query<Text_template> =
      selectTextTemplatesByCompany(company_id) { id, company_id_, kind, name, body,
      applies_to_doc_type, is_default, created_at, updated_at ->
    Text_template(
      id,
      company_id_,
      kind,
      name,
      body,
      applies_to_doc_type,
      is_default,
      created_at,
      updated_at
    )
  }

  /**
   * Returns at most one template per (company, kind) whose is_default flag is 1. If several are
   * flagged, SQLite's LIMIT 1 picks one without a defined order. clearDefaultTextTemplates
   * followed by setTextTemplateDefault is the sequence that keeps a single flagged row.
   */
  public fun <T : Any> selectDefaultTextTemplate(
    company_id: String,
    kind: String,
    mapper: (
      id: String,
      company_id: String,
      kind: String,
      name: String,
      body: String,
      applies_to_doc_type: String?,
      is_default: Boolean,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectDefaultTextTemplateQuery(company_id, kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      text_templateAdapter.created_atAdapter.decode(cursor.getString(7)!!),
      text_templateAdapter.updated_atAdapter.decode(cursor.getString(8)!!)
    )
  }

  /**
   * kind_ is the row's kind, which equals the kind argument because the WHERE clause filters on
   * it.
   */
  public fun selectDefaultTextTemplate(company_id: String, kind: String): Query<Text_template> =
      selectDefaultTextTemplate(company_id, kind) { id, company_id_, kind_, name, body,
      applies_to_doc_type, is_default, created_at, updated_at ->
    Text_template(
      id,
      company_id_,
      kind_,
      name,
      body,
      applies_to_doc_type,
      is_default,
      created_at,
      updated_at
    )
  }

  /**
   * Looks up the pattern row for one (company, doc_type). It is read with the same column layout
   * as selectNumberSequencesByCompany.
   */
  public fun <T : Any> selectNumberSequence(
    company_id: String,
    doc_type: String,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      pattern: String,
      reset_yearly: Boolean,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectNumberSequenceQuery(company_id, doc_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      number_sequenceAdapter.updated_atAdapter.decode(cursor.getString(5)!!)
    )
  }

  /**
   * Maps the zero-or-one matching row to Number_sequence.
   */
  public fun selectNumberSequence(company_id: String, doc_type: String): Query<Number_sequence> =
      selectNumberSequence(company_id, doc_type) { id, company_id_, doc_type_, pattern,
      reset_yearly, updated_at ->
    Number_sequence(
      id,
      company_id_,
      doc_type_,
      pattern,
      reset_yearly,
      updated_at
    )
  }

  /**
   * Returns all number sequence rows of a company. The SQL has no ORDER BY, so the row order is
   * not fixed.
   */
  public fun <T : Any> selectNumberSequencesByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    pattern: String,
    reset_yearly: Boolean,
    updated_at: Instant,
  ) -> T): Query<T> = SelectNumberSequencesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      number_sequenceAdapter.updated_atAdapter.decode(cursor.getString(5)!!)
    )
  }

  /**
   * Maps every row to Number_sequence.
   */
  public fun selectNumberSequencesByCompany(company_id: String): Query<Number_sequence> =
      selectNumberSequencesByCompany(company_id) { id, company_id_, doc_type, pattern, reset_yearly,
      updated_at ->
    Number_sequence(
      id,
      company_id_,
      doc_type,
      pattern,
      reset_yearly,
      updated_at
    )
  }

  /**
   * Yields only next_number, as a Long, for one (company, doc_type, year). The row exists only
   * after ensureNumberSequenceCounter has inserted it, so executeAsOne on a missing year throws
   * while executeAsOneOrNull returns null. Example: ensure inserts next_number 1, this query reads
   * 1, incrementNumberSequenceCounter moves it to 2, and the next read for that year gives 2. A
   * different year value has its own row and starts again at 1.
   */
  public fun selectNumberSequenceCounter(
    company_id: String,
    doc_type: String,
    year: Long,
  ): Query<Long> = SelectNumberSequenceCounterQuery(company_id, doc_type, year) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Picks the profile flagged is_local_default = 1, returning at most one row. If no profile is
   * flagged, the result is empty. If several are flagged, which one comes back is not defined.
   */
  public fun <T : Any> selectDefaultUserProfile(mapper: (
    id: String,
    display_name: String,
    initials: String?,
    is_local_default: Boolean,
    created_at: Instant,
  ) -> T): Query<T> = Query(1_116_445_124, arrayOf("user_profile"), driver, "company.sq",
      "selectDefaultUserProfile",
      "SELECT user_profile.id, user_profile.display_name, user_profile.initials, user_profile.is_local_default, user_profile.created_at FROM user_profile WHERE is_local_default = 1 LIMIT 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!,
      user_profileAdapter.created_atAdapter.decode(cursor.getString(4)!!)
    )
  }

  /**
   * Maps the flagged profile, if any, to User_profile.
   */
  public fun selectDefaultUserProfile(): Query<User_profile> = selectDefaultUserProfile { id,
      display_name, initials, is_local_default, created_at ->
    User_profile(
      id,
      display_name,
      initials,
      is_local_default,
      created_at
    )
  }

  /**
   * Reads every user profile. The SQL has no ORDER BY, so callers must not rely on the order.
   */
  public fun <T : Any> selectAllUserProfiles(mapper: (
    id: String,
    display_name: String,
    initials: String?,
    is_local_default: Boolean,
    created_at: Instant,
  ) -> T): Query<T> = Query(1_762_055_951, arrayOf("user_profile"), driver, "company.sq",
      "selectAllUserProfiles",
      "SELECT user_profile.id, user_profile.display_name, user_profile.initials, user_profile.is_local_default, user_profile.created_at FROM user_profile") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!,
      user_profileAdapter.created_atAdapter.decode(cursor.getString(4)!!)
    )
  }

  /**
   * Maps all profiles to User_profile.
   */
  public fun selectAllUserProfiles(): Query<User_profile> = selectAllUserProfiles { id, display_name,
      initials, is_local_default, created_at ->
    User_profile(
      id,
      display_name,
      initials,
      is_local_default,
      created_at
    )
  }

  /**
   * Counts invoices in a half-open date range, with the start included and the end excluded.
   * Passing the first day of one month and the first day of the next therefore counts exactly that
   * month, and back-to-back ranges never count a row twice. If fromInclusive is not before
   * toExclusive, the count is 0.
   */
  public fun countFinalizedInvoicesInPeriod(
    companyId: String,
    fromInclusive: LocalDate,
    toExclusive: LocalDate,
  ): Query<Long> = CountFinalizedInvoicesInPeriodQuery(companyId, fromInclusive, toExclusive) {
      // COUNT(*) always returns exactly one non-null row, so the !! here cannot fail.
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * True when an audit event of this company carries the demo profile.
   */
  public fun isDemoCompany(companyId: String): Query<Boolean> = IsDemoCompanyQuery(companyId) {
      // EXISTS evaluates to 0 or 1 and never NULL, so the boolean read here always succeeds.
      cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Fetches one template by primary key. Its column order matches the other two text_template
   * reads.
   */
  public fun <T : Any> selectTextTemplateById(id: String, mapper: (
    id: String,
    company_id: String,
    kind: String,
    name: String,
    body: String,
    applies_to_doc_type: String?,
    is_default: Boolean,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectTextTemplateByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      text_templateAdapter.created_atAdapter.decode(cursor.getString(7)!!),
      text_templateAdapter.updated_atAdapter.decode(cursor.getString(8)!!)
    )
  }

  /**
   * Lets callers load a single Text_template, for example before editing it with
   * updateTextTemplate.
   */
  public fun selectTextTemplateById(id: String): Query<Text_template> = selectTextTemplateById(id) {
      // id_ is the row's id, renamed so it does not clash with the lookup argument.
      id_, company_id, kind, name, body, applies_to_doc_type, is_default, created_at, updated_at ->
    Text_template(
      id_,
      company_id,
      kind,
      name,
      body,
      applies_to_doc_type,
      is_default,
      created_at,
      updated_at
    )
  }

  /**
   * Number of journal entries posted for this company.
   */
  public fun countJournalEntriesForCompany(company_id: String): Query<Long> =
      CountJournalEntriesForCompanyQuery(company_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * pdf_accent_color and commercial_register are not in the column list. They are written
   * afterwards through updateCompanyPdfAccentColor and updateCompanyCommercialRegister.
   */
  public fun insertCompany(
    id: String,
    name: String,
    legal_name: String,
    legal_form: String?,
    owner_contact_person: String?,
    street: String,
    postal_code: String,
    city: String,
    country_code: String,
    email: String?,
    phone: String?,
    website: String?,
    tax_number: String?,
    vat_id: String?,
    business_id: String?,
    tax_office: String?,
    iban: String?,
    bic: String?,
    bank_name: String?,
    logo_path: String?,
    pdf_template: String,
    default_currency: String,
    chart_of_accounts: String,
    accounting_mode: String,
    vat_liable: Boolean,
    kleinunternehmer: Boolean,
    vat_period_basis: String,
    default_payment_term_days: Long,
    default_invoice_prefix: String,
    default_quote_prefix: String,
    tax_adviser_name: String?,
    tax_adviser_email: String?,
    datev_consultant_number: String?,
    datev_client_number: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // The integer is the statement's identifier for the driver, and notifyQueries below uses the
    // same one. The final 36 is the placeholder count, which must equal the number of binds that
    // follow.
    val result = driver.execute(-1940346087, """
        |INSERT INTO company (
        |    id, name, legal_name, legal_form, owner_contact_person, street, postal_code, city, country_code,
        |    email, phone, website, tax_number, vat_id, business_id, tax_office, iban, bic, bank_name, logo_path,
        |    pdf_template, default_currency, chart_of_accounts, accounting_mode, vat_liable, kleinunternehmer, vat_period_basis,
        |    default_payment_term_days, default_invoice_prefix, default_quote_prefix, tax_adviser_name,
        |    tax_adviser_email, datev_consultant_number, datev_client_number, created_at, updated_at
        |) VALUES (
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 36) {
          // parameterIndex starts at 0 and is post-incremented, so the first bind lands at index 0
          // and the 36th at index 35. The bind order must follow the column order of the INSERT
          // exactly, because a swap would write values silently into the wrong columns.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, legal_name)
          bindString(parameterIndex++, legal_form)
          bindString(parameterIndex++, owner_contact_person)
          bindString(parameterIndex++, street)
          bindString(parameterIndex++, postal_code)
          bindString(parameterIndex++, city)
          bindString(parameterIndex++, country_code)
          bindString(parameterIndex++, email)
          bindString(parameterIndex++, phone)
          bindString(parameterIndex++, website)
          bindString(parameterIndex++, tax_number)
          bindString(parameterIndex++, vat_id)
          bindString(parameterIndex++, business_id)
          bindString(parameterIndex++, tax_office)
          bindString(parameterIndex++, iban)
          bindString(parameterIndex++, bic)
          bindString(parameterIndex++, bank_name)
          bindString(parameterIndex++, logo_path)
          bindString(parameterIndex++, pdf_template)
          bindString(parameterIndex++, default_currency)
          bindString(parameterIndex++, chart_of_accounts)
          bindString(parameterIndex++, accounting_mode)
          bindBoolean(parameterIndex++, vat_liable)
          bindBoolean(parameterIndex++, kleinunternehmer)
          bindString(parameterIndex++, vat_period_basis)
          bindLong(parameterIndex++, default_payment_term_days)
          bindString(parameterIndex++, default_invoice_prefix)
          bindString(parameterIndex++, default_quote_prefix)
          bindString(parameterIndex++, tax_adviser_name)
          bindString(parameterIndex++, tax_adviser_email)
          bindString(parameterIndex++, datev_consultant_number)
          bindString(parameterIndex++, datev_client_number)
          // Timestamps are bound as strings produced by the company adapter, which is the same
          // adapter selectCompanyById uses to decode indexes 35 and 36.
          bindString(parameterIndex++, companyAdapter.created_atAdapter.encode(created_at))
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
        }
    // Emitting "company" re-runs every live query that listens on that table, including
    // selectCompanyById and selectAllCompanies.
    notifyQueries(-1940346087) { emit ->
      emit("company")
    }
    // The result carries the count of rows affected as reported by the driver, which is 1 for a
    // successful insert.
    return result
  }

  /**
   * Update the editable fields of one company (identity, contact, bank, tax and numbering).
   */
  public fun updateCompanySettingsFields(
    name: String,
    legal_name: String,
    legal_form: String?,
    owner_contact_person: String?,
    street: String,
    postal_code: String,
    city: String,
    country_code: String,
    email: String?,
    phone: String?,
    website: String?,
    tax_number: String?,
    vat_id: String?,
    business_id: String?,
    tax_office: String?,
    iban: String?,
    bic: String?,
    bank_name: String?,
    logo_path: String?,
    pdf_template: String,
    vat_liable: Boolean,
    kleinunternehmer: Boolean,
    vat_period_basis: String,
    default_payment_term_days: Long,
    default_invoice_prefix: String,
    default_quote_prefix: String,
    tax_adviser_name: String?,
    tax_adviser_email: String?,
    datev_consultant_number: String?,
    datev_client_number: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // The SQL leaves default_currency, chart_of_accounts, accounting_mode, pdf_accent_color,
    // commercial_register and created_at untouched, since those have their own update methods or
    // never change. The 32 placeholders are 31 SET values plus the id in WHERE.
    val result = driver.execute(1554107429, """
        |UPDATE company SET
        |    name = ?, legal_name = ?, legal_form = ?, owner_contact_person = ?, street = ?, postal_code = ?,
        |    city = ?, country_code = ?, email = ?, phone = ?, website = ?, tax_number = ?, vat_id = ?,
        |    business_id = ?, tax_office = ?, iban = ?, bic = ?, bank_name = ?, logo_path = ?, pdf_template = ?, vat_liable = ?,
        |    kleinunternehmer = ?, vat_period_basis = ?, default_payment_term_days = ?,
        |    default_invoice_prefix = ?, default_quote_prefix = ?, tax_adviser_name = ?, tax_adviser_email = ?,
        |    datev_consultant_number = ?, datev_client_number = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 32) {
          // The binds follow the SET order. id comes last, at index 31, because it fills the WHERE
          // placeholder.
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, legal_name)
          bindString(parameterIndex++, legal_form)
          bindString(parameterIndex++, owner_contact_person)
          bindString(parameterIndex++, street)
          bindString(parameterIndex++, postal_code)
          bindString(parameterIndex++, city)
          bindString(parameterIndex++, country_code)
          bindString(parameterIndex++, email)
          bindString(parameterIndex++, phone)
          bindString(parameterIndex++, website)
          bindString(parameterIndex++, tax_number)
          bindString(parameterIndex++, vat_id)
          bindString(parameterIndex++, business_id)
          bindString(parameterIndex++, tax_office)
          bindString(parameterIndex++, iban)
          bindString(parameterIndex++, bic)
          bindString(parameterIndex++, bank_name)
          bindString(parameterIndex++, logo_path)
          bindString(parameterIndex++, pdf_template)
          bindBoolean(parameterIndex++, vat_liable)
          bindBoolean(parameterIndex++, kleinunternehmer)
          bindString(parameterIndex++, vat_period_basis)
          bindLong(parameterIndex++, default_payment_term_days)
          bindString(parameterIndex++, default_invoice_prefix)
          bindString(parameterIndex++, default_quote_prefix)
          bindString(parameterIndex++, tax_adviser_name)
          bindString(parameterIndex++, tax_adviser_email)
          bindString(parameterIndex++, datev_consultant_number)
          bindString(parameterIndex++, datev_client_number)
          // Only updated_at is refreshed here; created_at keeps its value from insertCompany.
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    // If no company has the given id, zero rows change, but listeners on "company" are still
    // notified.
    notifyQueries(1554107429) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * Update only the commercial register entry.
   */
  public fun updateCompanyCommercialRegister(commercial_register: String?, id: String): QueryResult<
      Long> {
    // Unlike the other company updaters, this SQL does not set updated_at. Passing null clears the
    // entry.
    val result = driver.execute(1050546934,
        """UPDATE company SET commercial_register = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, commercial_register)
          bindString(parameterIndex++, id)
        }
    // Notifies "company" so that any open selectCompanyById query re-reads the new
    // commercial_register at index 37.
    notifyQueries(1050546934) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * Update only the chart of accounts and accounting mode.
   */
  public fun updateCompanyChartAndMode(
    chart_of_accounts: String,
    accounting_mode: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Changes the chart and mode together in one statement, so a reader never sees one updated
    // without the other.
    val result = driver.execute(788955141, """
        |UPDATE company SET chart_of_accounts = ?, accounting_mode = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, chart_of_accounts)
          bindString(parameterIndex++, accounting_mode)
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(788955141) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * A null logo_path clears the logo. updated_at is set in the same statement.
   */
  public fun updateCompanyLogoPath(
    logo_path: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Three placeholders, bound in order: the new path, the encoded timestamp, then the id used in
    // WHERE.
    val result = driver.execute(315776665,
        """UPDATE company SET logo_path = ?, updated_at = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, logo_path)
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(315776665) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * Update only the PDF template.
   */
  public fun updateCompanyPdfTemplate(
    pdf_template: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Sets only pdf_template, which is a non-null column read with !! in the company selects,
    // along with updated_at.
    val result = driver.execute(92087491,
        """UPDATE company SET pdf_template = ?, updated_at = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, pdf_template)
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(92087491) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * Set only the PDF accent colour.
   */
  public fun updateCompanyPdfAccentColor(
    pdf_accent_color: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // A null pdf_accent_color clears the colour. Reads return it as a nullable string at index 21.
    val result = driver.execute(247451600,
        """UPDATE company SET pdf_accent_color = ?, updated_at = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, pdf_accent_color)
          bindString(parameterIndex++, companyAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(247451600) { emit ->
      emit("company")
    }
    return result
  }

  /**
   * Deletes only the company row itself.
   */
  public fun deleteCompany(id: String): QueryResult<Long> {
    val result = driver.execute(-1633610777, """DELETE FROM company WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    // Besides "company", this also notifies the settings, fiscal year, number sequence, counter,
    // text template, letterpaper and PDF layout tables. Queries observing those tables re-run
    // after the delete, because their rows may have changed along with it.
    notifyQueries(-1633610777) { emit ->
      emit("company")
      emit("company_letterpaper")
      emit("company_pdf_layout")
      emit("company_settings")
      emit("fiscal_year")
      emit("number_sequence")
      emit("number_sequence_counter")
      emit("text_template")
    }
    return result
  }

  /**
   * Writes a company's settings whether or not a row exists yet. This keeps at most one settings
   * row per company_id.
   */
  public fun upsertCompanySettings(
    company_id: String,
    fiscal_year_start_month: Long,
    ustva_interval: String,
    backup_on_close: Boolean,
    backup_interval: String,
    backup_folder: String?,
    backup_retention_count: Long,
    language: String,
    updated_at: Instant,
  ): QueryResult<Long> {
    // ON CONFLICT(company_id) needs a unique or primary key on company_id. On a conflict, every
    // non-key column is replaced by the value from the attempted insert, read through excluded. On
    // a first call, the row is inserted instead.
    val result = driver.execute(-1527197402, """
        |INSERT INTO company_settings (
        |    company_id, fiscal_year_start_month, ustva_interval, backup_on_close, backup_interval,
        |    backup_folder, backup_retention_count, language, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(company_id) DO UPDATE SET
        |    fiscal_year_start_month = excluded.fiscal_year_start_month,
        |    ustva_interval = excluded.ustva_interval,
        |    backup_on_close = excluded.backup_on_close,
        |    backup_interval = excluded.backup_interval,
        |    backup_folder = excluded.backup_folder,
        |    backup_retention_count = excluded.backup_retention_count,
        |    language = excluded.language,
        |    updated_at = excluded.updated_at
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, company_id)
          bindLong(parameterIndex++, fiscal_year_start_month)
          bindString(parameterIndex++, ustva_interval)
          bindBoolean(parameterIndex++, backup_on_close)
          bindString(parameterIndex++, backup_interval)
          bindString(parameterIndex++, backup_folder)
          bindLong(parameterIndex++, backup_retention_count)
          bindString(parameterIndex++, language)
          // updated_at is encoded with the company_settings adapter, which is the one
          // selectCompanySettings decodes with at index 8.
          bindString(parameterIndex++, company_settingsAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(-1527197402) { emit ->
      emit("company_settings")
    }
    return result
  }

  /**
   * Adds one fiscal year. Nothing here checks whether its date range overlaps an existing year,
   * and selectFiscalYearFor can return several rows if ranges do overlap.
   */
  public fun insertFiscalYear(
    id: String,
    company_id: String,
    year: Long,
    start_date: LocalDate,
    end_date: LocalDate,
    closed: Boolean,
  ): QueryResult<Long> {
    // Six placeholders, bound in the column order of the INSERT list.
    val result = driver.execute(1696424703, """
        |INSERT INTO fiscal_year (id, company_id, year, start_date, end_date, closed)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, company_id)
          bindLong(parameterIndex++, year)
          // Both dates go through fiscal_year adapters. selectFiscalYearFor compares the stored
          // text, so its BETWEEN matches date order only if this encoding sorts chronologically.
          bindString(parameterIndex++, fiscal_yearAdapter.start_dateAdapter.encode(start_date))
          bindString(parameterIndex++, fiscal_yearAdapter.end_dateAdapter.encode(end_date))
          bindBoolean(parameterIndex++, closed)
        }
    notifyQueries(1696424703) { emit ->
      emit("fiscal_year")
    }
    return result
  }

  /**
   * is_default is stored exactly as given. Inserting a second default of the same kind without
   * clearing first leaves two flagged rows.
   */
  public fun insertTextTemplate(
    id: String,
    company_id: String,
    kind: String,
    name: String,
    body: String,
    applies_to_doc_type: String?,
    is_default: Boolean,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // Nine placeholders, with the two timestamps encoded by the text_template adapters.
    val result = driver.execute(-1284158549, """
        |INSERT INTO text_template (id, company_id, kind, name, body, applies_to_doc_type, is_default, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, body)
          bindString(parameterIndex++, applies_to_doc_type)
          // Booleans are bound with bindBoolean and read back with getBoolean(6) in the template
          // selects.
          bindBoolean(parameterIndex++, is_default)
          bindString(parameterIndex++, text_templateAdapter.created_atAdapter.encode(created_at))
          bindString(parameterIndex++, text_templateAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(-1284158549) { emit ->
      emit("text_template")
    }
    return result
  }

  /**
   * Creates the pattern row for one (company, doc_type). The counters live in
   * number_sequence_counter and are created separately by ensureNumberSequenceCounter.
   */
  public fun insertNumberSequence(
    id: String,
    company_id: String,
    doc_type: String,
    pattern: String,
    reset_yearly: Boolean,
    updated_at: Instant,
  ): QueryResult<Long> {
    // Six placeholders, with updated_at encoded by the number_sequence adapter.
    val result = driver.execute(1925875726, """
        |INSERT INTO number_sequence (id, company_id, doc_type, pattern, reset_yearly, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
          bindString(parameterIndex++, pattern)
          bindBoolean(parameterIndex++, reset_yearly)
          bindString(parameterIndex++, number_sequenceAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(1925875726) { emit ->
      emit("number_sequence")
    }
    return result
  }

  /**
   * No-op update of the document type's number_sequence row, used to take the write lock on it.
   */
  public fun lockNumberSequence(company_id: String, doc_type: String): QueryResult<Long> {
    // Setting pattern to itself changes no data, but the UPDATE still makes the connection a
    // writer. Inside a transaction, this runs before ensureNumberSequenceCounter,
    // selectNumberSequenceCounter and incrementNumberSequenceCounter.
    val result = driver.execute(-703426112, """
        |UPDATE number_sequence SET pattern = pattern WHERE company_id = ? AND doc_type = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
        }
    // Still emits "number_sequence", so queries listening on it re-run even though no value
    // changed.
    notifyQueries(-703426112) { emit ->
      emit("number_sequence")
    }
    return result
  }

  /**
   * Start a (doc_type, year) counter at 1 unless it already exists.
   */
  public fun ensureNumberSequenceCounter(
    company_id: String,
    doc_type: String,
    year: Long,
    updated_at: Instant,
  ): QueryResult<Long> {
    // INSERT OR IGNORE skips the row when a uniqueness constraint on the counter already holds it.
    // A repeat call then leaves next_number unchanged and reports 0 affected rows. The first call
    // writes the literal 1, so numbering for each new (company, doc_type, year) starts at 1.
    val result = driver.execute(-1721002583, """
        |INSERT OR IGNORE INTO number_sequence_counter (company_id, doc_type, year, next_number, updated_at)
        |VALUES (?, ?, ?, 1, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
          bindLong(parameterIndex++, year)
          bindString(parameterIndex++, number_sequence_counterAdapter.updated_atAdapter.encode(
              updated_at))
        }
    // Notifies counter listeners even when the insert was ignored.
    notifyQueries(-1721002583) { emit ->
      emit("number_sequence_counter")
    }
    return result
  }

  /**
   * Advance the counter's next_number by one.
   */
  public fun incrementNumberSequenceCounter(
    updated_at: Instant,
    company_id: String,
    doc_type: String,
    year: Long,
  ): QueryResult<Long> {
    // The increment happens inside SQLite as next_number + 1, so it builds on the stored value
    // rather than on a value the caller read earlier. If the counter row does not exist, nothing
    // changes and 0 rows are reported.
    val result = driver.execute(1072188750, """
        |UPDATE number_sequence_counter SET next_number = next_number + 1, updated_at = ?
        |WHERE company_id = ? AND doc_type = ? AND year = ?
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, number_sequence_counterAdapter.updated_atAdapter.encode(
              updated_at))
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
          bindLong(parameterIndex++, year)
        }
    // An open selectNumberSequenceCounter query re-runs after this, and then returns the advanced
    // value.
    notifyQueries(1072188750) { emit ->
      emit("number_sequence_counter")
    }
    return result
  }

  /**
   * Set the counter's next_number to the given value.
   */
  public fun setNumberSequenceCounter(
    next_number: Long,
    updated_at: Instant,
    company_id: String,
    doc_type: String,
    year: Long,
  ): QueryResult<Long> {
    // Overwrites next_number with the given value instead of adding to it. If the (company,
    // doc_type, year) row is missing, 0 rows change.
    val result = driver.execute(-1468815749, """
        |UPDATE number_sequence_counter SET next_number = ?, updated_at = ?
        |WHERE company_id = ? AND doc_type = ? AND year = ?
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, next_number)
          bindString(parameterIndex++, number_sequence_counterAdapter.updated_atAdapter.encode(
              updated_at))
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
          bindLong(parameterIndex++, year)
        }
    notifyQueries(-1468815749) { emit ->
      emit("number_sequence_counter")
    }
    return result
  }

  /**
   * Changes the pattern and the reset_yearly flag of one doc_type. Existing counters are left as
   * they are.
   */
  public fun updateNumberSequencePattern(
    pattern: String,
    reset_yearly: Boolean,
    updated_at: Instant,
    company_id: String,
    doc_type: String,
  ): QueryResult<Long> {
    // Five placeholders: three SET values, then company_id and doc_type for the WHERE clause.
    val result = driver.execute(-278895726, """
        |UPDATE number_sequence SET pattern = ?, reset_yearly = ?, updated_at = ?
        |WHERE company_id = ? AND doc_type = ?
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, pattern)
          bindBoolean(parameterIndex++, reset_yearly)
          bindString(parameterIndex++, number_sequenceAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, doc_type)
        }
    notifyQueries(-278895726) { emit ->
      emit("number_sequence")
    }
    return result
  }

  /**
   * is_local_default is stored as given. selectDefaultUserProfile returns one flagged profile, so
   * the choice among several flagged ones is not defined.
   */
  public fun insertUserProfile(
    id: String,
    display_name: String,
    initials: String?,
    is_local_default: Boolean,
    created_at: Instant,
  ): QueryResult<Long> {
    // created_at is encoded with the user_profile adapter, the same one the profile selects decode
    // with at index 4.
    val result = driver.execute(91302906, """
        |INSERT INTO user_profile (id, display_name, initials, is_local_default, created_at)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, display_name)
          bindString(parameterIndex++, initials)
          bindBoolean(parameterIndex++, is_local_default)
          bindString(parameterIndex++, user_profileAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(91302906) { emit ->
      emit("user_profile")
    }
    return result
  }

  /**
   * Edits only the name and body. The kind, the doc-type link and the default flag stay as they
   * were.
   */
  public fun updateTextTemplate(
    name: String,
    body: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1229706821,
        """UPDATE text_template SET name = ?, body = ?, updated_at = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, body)
          bindString(parameterIndex++,
              text_templateAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1229706821) { emit ->
      emit("text_template")
    }
    return result
  }

  /**
   * Resets the default flag on every template of one company and kind. This must run before
   * setTextTemplateDefault: in the reverse order, the newly chosen template of that kind would be
   * cleared too.
   */
  public fun clearDefaultTextTemplates(
    updated_at: Instant,
    company_id: String,
    kind: String,
  ): QueryResult<Long> {
    // Also moves updated_at forward on every matched row, including rows that were not default
    // before.
    val result = driver.execute(426172877, """
        |UPDATE text_template SET is_default = 0, updated_at = ? WHERE company_id = ? AND kind = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++,
              text_templateAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, kind)
        }
    notifyQueries(426172877) { emit ->
      emit("text_template")
    }
    return result
  }

  /**
   * Flags one template by id. It does not check company or kind, so keeping a single default per
   * kind depends on a preceding clearDefaultTextTemplates call, ideally in the same transaction.
   */
  public fun setTextTemplateDefault(updated_at: Instant, id: String): QueryResult<Long> {
    val result = driver.execute(1006550979,
        """UPDATE text_template SET is_default = 1, updated_at = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++,
              text_templateAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(1006550979) { emit ->
      emit("text_template")
    }
    return result
  }

  /**
   * Removes one template. If it was the default of its kind, selectDefaultTextTemplate returns
   * nothing for that kind afterwards until another template is flagged.
   */
  public fun deleteTextTemplate(id: String): QueryResult<Long> {
    val result = driver.execute(-1514916963, """DELETE FROM text_template WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1514916963) { emit ->
      emit("text_template")
    }
    return result
  }

  /**
   * Query for one company row. The id is kept as a property so execute can bind it each time the
   * query runs or re-runs.
   */
  private inner class SelectCompanyByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on "company" ties this query to every notifyQueries call that emits that table
     * name.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("company", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("company", listener = listener)
    }

    /**
     * The select list defines cursor indexes 0 to 37 for the mapper in selectCompanyById. 1 is the
     * number of placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-715137944, """
    |SELECT company.id, company.name, company.legal_name, company.legal_form, company.owner_contact_person, company.street, company.postal_code, company.city, company.country_code, company.email, company.phone, company.website, company.tax_number, company.vat_id, company.business_id, company.tax_office, company.iban, company.bic, company.bank_name, company.logo_path, company.pdf_template, company.pdf_accent_color, company.default_currency, company.chart_of_accounts, company.accounting_mode, company.vat_liable, company.kleinunternehmer, company.vat_period_basis, company.default_payment_term_days, company.default_invoice_prefix, company.default_quote_prefix, company.tax_adviser_name, company.tax_adviser_email, company.datev_consultant_number, company.datev_client_number, company.created_at, company.updated_at, company.commercial_register FROM company WHERE id = ?
    """.trimMargin(), mapper, 1) {
      // Binds the id to the only placeholder, at index 0.
      bindString(0, id)
    }

    override fun toString(): String = "company.sq:selectCompanyById"
  }

  /**
   * Settings query keyed by company_id. It refreshes when upsertCompanySettings or deleteCompany
   * notifies "company_settings".
   */
  private inner class SelectCompanySettingsQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("company_settings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("company_settings", listener = listener)
    }

    /**
     * The column order sets indexes 0 to 8 as read by selectCompanySettings.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1043726777, """
    |SELECT company_settings.company_id, company_settings.fiscal_year_start_month, company_settings.ustva_interval, company_settings.backup_on_close, company_settings.backup_interval, company_settings.backup_folder, company_settings.backup_retention_count, company_settings.language, company_settings.updated_at FROM company_settings WHERE company_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "company.sq:selectCompanySettings"
  }

  /**
   * Lists fiscal years for one company. Only "fiscal_year" notifications re-run it.
   */
  private inner class SelectFiscalYearsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("fiscal_year", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("fiscal_year", listener = listener)
    }

    /**
     * ORDER BY year gives ascending years, so the oldest fiscal year comes first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1812784139, """
    |SELECT fiscal_year.id, fiscal_year.company_id, fiscal_year.year, fiscal_year.start_date, fiscal_year.end_date, fiscal_year.closed FROM fiscal_year WHERE company_id = ? ORDER BY year
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "company.sq:selectFiscalYearsByCompany"
  }

  /**
   * Keeps both the company id and the lookup date for re-execution.
   */
  private inner class SelectFiscalYearForQuery<out T : Any>(
    public val company_id: String,
    public val start_date: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("fiscal_year", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("fiscal_year", listener = listener)
    }

    /**
     * The bound date stands on the left of BETWEEN, so a row matches when start_date <= date <=
     * end_date, compared as stored text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_110_451_687, """
    |SELECT fiscal_year.id, fiscal_year.company_id, fiscal_year.year, fiscal_year.start_date, fiscal_year.end_date, fiscal_year.closed FROM fiscal_year WHERE company_id = ? AND ? BETWEEN start_date AND end_date
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      // The lookup date is encoded with the start_date adapter, the same one used to store
      // start_date. The comparison assumes end_date is stored in the same format.
      bindString(1,
          this@CompanyQueries.fiscal_yearAdapter.start_dateAdapter.encode(start_date))
    }

    override fun toString(): String = "company.sq:selectFiscalYearFor"
  }

  /**
   * Listens on "text_template", which every template write in this class notifies.
   */
  private inner class SelectTextTemplatesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("text_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("text_template", listener = listener)
    }

    /**
     * Sorts by kind first and then by name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_502_574_817, """
    |SELECT text_template.id, text_template.company_id, text_template.kind, text_template.name, text_template.body, text_template.applies_to_doc_type, text_template.is_default, text_template.created_at, text_template.updated_at FROM text_template WHERE company_id = ? ORDER BY kind, name
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "company.sq:selectTextTemplatesByCompany"
  }

  /**
   * Keeps company_id and kind so the default lookup can re-run with the same filter.
   */
  private inner class SelectDefaultTextTemplateQuery<out T : Any>(
    public val company_id: String,
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("text_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("text_template", listener = listener)
    }

    /**
     * Filters on is_default = 1 and stops after the first matching row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(430_479_137, """
    |SELECT text_template.id, text_template.company_id, text_template.kind, text_template.name, text_template.body, text_template.applies_to_doc_type, text_template.is_default, text_template.created_at, text_template.updated_at FROM text_template WHERE company_id = ? AND kind = ? AND is_default = 1 LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, kind)
    }

    override fun toString(): String = "company.sq:selectDefaultTextTemplate"
  }

  /**
   * Pattern lookup for one doc_type. It is refreshed by inserts, pattern updates and
   * lockNumberSequence, all of which emit "number_sequence".
   */
  private inner class SelectNumberSequenceQuery<out T : Any>(
    public val company_id: String,
    public val doc_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("number_sequence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("number_sequence", listener = listener)
    }

    /**
     * Two placeholders: company_id at index 0 and doc_type at index 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_399_437_039, """
    |SELECT number_sequence.id, number_sequence.company_id, number_sequence.doc_type, number_sequence.pattern, number_sequence.reset_yearly, number_sequence.updated_at FROM number_sequence WHERE company_id = ? AND doc_type = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, doc_type)
    }

    override fun toString(): String = "company.sq:selectNumberSequence"
  }

  /**
   * Query for all sequences of a company, with the same columns as the single lookup.
   */
  private inner class SelectNumberSequencesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("number_sequence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("number_sequence", listener = listener)
    }

    /**
     * No ORDER BY, so the order of rows is not defined.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(791_634_116, """
    |SELECT number_sequence.id, number_sequence.company_id, number_sequence.doc_type, number_sequence.pattern, number_sequence.reset_yearly, number_sequence.updated_at FROM number_sequence WHERE company_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "company.sq:selectNumberSequencesByCompany"
  }

  /**
   * Counter query keyed by company, doc_type and year. year is bound as a long, not as text.
   */
  private inner class SelectNumberSequenceCounterQuery<out T : Any>(
    public val company_id: String,
    public val doc_type: String,
    public val year: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("number_sequence_counter", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("number_sequence_counter", listener = listener)
    }

    /**
     * Selects only next_number, which is the single column that selectNumberSequenceCounter maps.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-692_486_229, """
    |SELECT next_number FROM number_sequence_counter WHERE company_id = ? AND doc_type = ? AND year = ?
    """.trimMargin(), mapper, 3) {
      bindString(0, company_id)
      bindString(1, doc_type)
      bindLong(2, year)
    }

    override fun toString(): String = "company.sq:selectNumberSequenceCounter"
  }

  /**
   * Listens on "sales_document", which no method in this class notifies. Its refreshes come from
   * writes elsewhere that emit that table.
   */
  private inner class CountFinalizedInvoicesInPeriodQuery<out T : Any>(
    public val companyId: String,
    public val fromInclusive: LocalDate,
    public val toExclusive: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Counts only rows whose doc_type is one of the three listed literals and whose number is set,
     * so sales documents without a number are left out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_551_056_686, """
    |SELECT COUNT(*) FROM sales_document
    |WHERE company_id = ?
    |  AND doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG')
    |  AND number IS NOT NULL
    |  AND issue_date >= ?
    |  AND issue_date < ?
    """.trimMargin(), mapper, 3) {
      bindString(0, companyId)
      // Both bounds are encoded with the sales_document issue_date adapter, so they are compared
      // against issue_date as stored text in the same format.
      bindString(1,
          this@CompanyQueries.sales_documentAdapter.issue_dateAdapter.encode(fromInclusive))
      bindString(2,
          this@CompanyQueries.sales_documentAdapter.issue_dateAdapter.encode(toExclusive))
    }

    override fun toString(): String = "company.sq:countFinalizedInvoicesInPeriod"
  }

  /**
   * Listens on "audit_event", which no method in this class notifies.
   */
  private inner class IsDemoCompanyQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * EXISTS stops at the first matching audit_event row instead of counting all of them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_880_623_397,
            """SELECT EXISTS (SELECT 1 FROM audit_event WHERE company_id = ? AND profile = 'demo')""",
            mapper, 1) {
      bindString(0, companyId)
    }

    override fun toString(): String = "company.sq:isDemoCompany"
  }

  /**
   * Single-template lookup by id, refreshed by any "text_template" notification.
   */
  private inner class SelectTextTemplateByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("text_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("text_template", listener = listener)
    }

    /**
     * Has the same column order as the other template selects, so selectTextTemplateById reads the
     * same indexes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(289_462_880, """
    |SELECT text_template.id, text_template.company_id, text_template.kind, text_template.name, text_template.body, text_template.applies_to_doc_type, text_template.is_default, text_template.created_at, text_template.updated_at FROM text_template WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "company.sq:selectTextTemplateById"
  }

  /**
   * Listens on "journal_entry", which no method in this class notifies. The count updates only
   * when writes elsewhere emit that table.
   */
  private inner class CountJournalEntriesForCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", listener = listener)
    }

    /**
     * The count is 0 when the company has no journal entries, and it is never null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_197_371_535,
            """SELECT COUNT(*) FROM journal_entry WHERE company_id = ?""", mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "company.sq:countJournalEntriesForCompany"
  }
}
