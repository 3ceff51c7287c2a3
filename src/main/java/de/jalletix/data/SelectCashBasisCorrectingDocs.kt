/*
 * Holds one document with its type and customer name, plus a nullable number, due date, and links
 * to a corrected document, parent order and recurring template.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectCashBasisCorrectingDocs(
    val id: String,
    val doc_type: String,
    val number: String?,
    val corrects_document_id: String?,
    val parent_order_id: String?,
    val recurring_template_id: String?,
    val due_date: LocalDate?,
    val customer_name: String,
)
