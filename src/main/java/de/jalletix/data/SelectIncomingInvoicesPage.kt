/*
 * Holds one row of an incoming-invoice page: the invoice's own columns plus supplier name, account
 * number and account name, which are all nullable. Invoice and due dates are calendar dates, while
 * created_at and updated_at are instants.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * As a data class, equality, hashCode and copy cover every property listed here.
 */
public data class SelectIncomingInvoicesPage(
  public val id: String,
  public val company_id: String,
  public val supplier_id: String?,
  public val invoice_number: String?,
  public val invoice_date: LocalDate,
  public val due_date: LocalDate?,
  public val net: Money,
  public val vat: Money,
  public val gross: Money,
  public val currency: String,
  public val category_account_id: String?,
  public val payment_status: String,
  public val document_id: String?,
  public val source: String,
  public val einvoice_format: String?,
  public val buyer_reference: String?,
  public val validation_report_json: String?,
  public val notes: String?,
  public val journal_entry_id: String?,
  public val created_at: Instant,
  public val updated_at: Instant,
  public val supplier_name: String?,
  public val account_number: String?,
  public val account_name: String?,
)
