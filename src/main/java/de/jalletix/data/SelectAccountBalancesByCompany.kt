/*
 * Holds one account row per instance: its descriptive columns plus two Long totals, balance_cents
 * and posting_count, where nullable fields mark columns that may be empty.
 */
package de.jalletix.data

/**
 * As a data class, equality compares every field, so rows sharing an id still differ when any
 * value differs.
 */
public data class SelectAccountBalancesByCompany(
  public val id: String,
  public val company_id: String,
  public val chart_of_accounts_id: String,
  public val number: String,
  public val name: String,
  public val account_class: String?,
  public val account_type: String,
  public val euer_category: String?,
  public val role: String?,
  public val active: Boolean,
  public val is_system: Boolean,
  public val created_at: kotlin.time.Instant,
  public val custom_label: String?,
  public val balance_cents: Long,
  public val posting_count: Long,
)
