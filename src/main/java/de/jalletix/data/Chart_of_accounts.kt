/*
 * Holds one chart-of-accounts row made of an id, code and name.
 */
package de.jalletix.data

data class Chart_of_accounts(
  val id: String,
  val code: String,
  val name: String,
)
