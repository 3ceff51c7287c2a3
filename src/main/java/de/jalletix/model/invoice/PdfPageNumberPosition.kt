/*
 * Lists the serializable positions a page number can take on the page.
 */
package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

@Serializable
enum class PdfPageNumberPosition {
    FOOTER_RIGHT,
    BOTTOM_CENTER,
    TOP_RIGHT,
}
