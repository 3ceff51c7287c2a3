/*
 * Immutable record of one sales document with its customer name; the number, link ids and due date
 * may be null.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

public data class SelectCashBasisSalesDocs(
  public val id: String,
  public val `doc_type`: String,
  public val number: String?,
  public val `corrects_document_id`: String?,
  public val `parent_order_id`: String?,
  public val `recurring_template_id`: String?,
  public val `due_date`: LocalDate?,
  public val `customer_name`: String,
)
