/*
 * Holds a company id paired with its PDF layout as JSON text.
 */
package de.jalletix.data

data class Company_pdf_layout(
    val company_id: String,
    val layout_json: String
)
