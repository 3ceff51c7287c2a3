/*
 * Holds one expense row as an immutable value, while the nested Adapter supplies the converters
 * that turn stored text and integer columns into dates, timestamps, money amounts and a VAT rate.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Gross, vat and net are three independent Money values rather than one derived from the others;
 * payment_method is required, while merchant, description, the rate and every linked id may be
 * null.
 */
public data class Expense(
    public val id: String,
    public val company_id: String,
    public val date: LocalDate,
    public val merchant: String?,
    public val description: String?,
    public val gross: Money,
    public val vat: Money,
    public val net: Money,
    public val vat_rate: VatRate?,
    public val payment_method: String,
    public val payment_account_id: String?,
    public val category_account_id: String?,
    public val document_id: String?,
    public val journal_entry_id: String?,
    public val notes: String?,
    public val created_at: Instant,
    public val updated_at: Instant,
) {
    /**
     * Dates and timestamps decode from String columns and the three amounts from Long columns,
     * each with its own adapter.
     */
    public class Adapter(
        public val dateAdapter: ColumnAdapter<LocalDate, String>,
        public val grossAdapter: ColumnAdapter<Money, Long>,
        public val vatAdapter: ColumnAdapter<Money, Long>,
        public val netAdapter: ColumnAdapter<Money, Long>,
        public val vat_rateAdapter: ColumnAdapter<VatRate, String>,
        public val created_atAdapter: ColumnAdapter<Instant, String>,
        public val updated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
