/*
 * Models one receipt row. It has nullable guessed merchant, date, amounts and payment details,
 * plus the ids of an expense or incoming invoice it may have produced.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

public data class Receipt(
  public val id: String,
  public val company_id: String,
  public val document_id: String,
  public val status: String,
  public val needs_review: Boolean,
  public val merchant_guess: String?,
  public val date_guess: LocalDate?,
  public val gross_guess: Money?,
  public val net_guess: Money?,
  public val vat_guess: Money?,
  public val payment_info: String?,
  public val suggested_account_id: String?,
  public val resulting_expense_id: String?,
  public val resulting_incoming_invoice_id: String?,
  public val created_at: Instant,
  public val updated_at: Instant,
) {
  /**
   * Supplies the column converters: the date and timestamps are stored as String and the three
   * Money guesses as Long, so reading and writing those columns goes through these adapters.
   */
  public class Adapter(
    public val date_guessAdapter: ColumnAdapter<LocalDate, String>,
    public val gross_guessAdapter: ColumnAdapter<Money, Long>,
    public val net_guessAdapter: ColumnAdapter<Money, Long>,
    public val vat_guessAdapter: ColumnAdapter<Money, Long>,
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
