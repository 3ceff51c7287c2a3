package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/**
 * Ein Konto im Kontenrahmen. Der Adapter wandelt created_at zwischen
 * Instant und der gespeicherten String-Spalte hin und zurück.
 */
data class Account(
    val id: String,
    val company_id: String,
    val chart_of_accounts_id: String,
    val number: String,
    val name: String,
    val account_class: String?,
    val account_type: String,
    val euer_category: String?,
    val role: String?,
    val active: Boolean,
    val is_system: Boolean,
    val created_at: Instant,
    val custom_label: String?
) {
    /**
     * Only created_at needs an adapter here; the caller chooses how an Instant is written to and
     * parsed from the stored text.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<kotlin.time.Instant, kotlin.String>
    )
}
