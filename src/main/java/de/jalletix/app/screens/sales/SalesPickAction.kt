/*
 * Three plain enum constants naming the pick actions, carrying no data or behavior.
 */
package de.jalletix.app.screens.sales

enum class SalesPickAction {
    OrderToDeliveryNote,
    DeliveryNotesToInvoice,
    InvoiceStorno,
}
