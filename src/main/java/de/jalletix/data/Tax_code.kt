/*
 * Holds one company's tax code as a row: an optional rate, a validity window with an optional end,
 * and optional return and posting fields.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.VatRate
import kotlinx.datetime.LocalDate

data class Tax_code(
    val id: String,
    val company_id: String,
    val code: String,
    val name: String,
    val kind: String,
    val rate: VatRate?,
    val valid_from: LocalDate,
    val valid_to: LocalDate?,
    val ustva_kz_base: Long?,
    val ustva_kz_tax: Long?,
    val account_role: String?,
    val base_account_role: String?,
    val datev_bu_key: String?,
    val is_system: Boolean,
) {
    /**
     * Holds converters that store the rate and both dates as String columns; the nullable rate and
     * end date reuse the non-null adapter types.
     */
    class Adapter(
        val rateAdapter: ColumnAdapter<VatRate, String>,
        val valid_fromAdapter: ColumnAdapter<LocalDate, String>,
        val valid_toAdapter: ColumnAdapter<LocalDate, String>
    )
}
