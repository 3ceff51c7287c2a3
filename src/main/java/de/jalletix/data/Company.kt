/*
 * Holds one company record as an immutable value covering address, tax, bank, PDF layout,
 * accounting and numbering defaults. The nested Adapter pairs this record with two SQLDelight
 * column adapters that map its timestamps between Instant and String.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/**
 * As a data class, two records are equal only when every field matches; nullable fields may be
 * absent, all others always need a value.
 */
data class Company(
  val id: String,
  val name: String,
  val legal_name: String,
  val legal_form: String?,
  val owner_contact_person: String?,
  val street: String,
  val postal_code: String,
  val city: String,
  val country_code: String,
  val email: String?,
  val phone: String?,
  val website: String?,
  val tax_number: String?,
  val vat_id: String?,
  val business_id: String?,
  val tax_office: String?,
  val iban: String?,
  val bic: String?,
  val bank_name: String?,
  val logo_path: String?,
  val pdf_template: String,
  val pdf_accent_color: String?,
  val default_currency: String,
  val chart_of_accounts: String,
  val accounting_mode: String,
  val vat_liable: Boolean,
  val kleinunternehmer: Boolean,
  val vat_period_basis: String,
  val default_payment_term_days: Long,
  val default_invoice_prefix: String,
  val default_quote_prefix: String,
  val tax_adviser_name: String?,
  val tax_adviser_email: String?,
  val datev_consultant_number: String?,
  val datev_client_number: String?,
  val created_at: Instant,
  val updated_at: Instant,
  val commercial_register: String?,
) {
  /**
   * Only the two Instant fields need converting, so each gets its own Instant-to-String adapter.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, String>,
    val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
