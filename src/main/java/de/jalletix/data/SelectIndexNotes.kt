/*
 * Immutable note record carrying its customer_id plus nullable company and personal names.
 */
package de.jalletix.data

data class SelectIndexNotes(
  val id: String,
  val body: String,
  val customer_id: String,
  val company_name: String?,
  val first_name: String?,
  val last_name: String?,
)
