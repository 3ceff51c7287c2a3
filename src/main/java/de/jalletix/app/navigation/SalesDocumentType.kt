package de.jalletix.app.navigation

/**
 * The six sales document types of the Sales Documents module.
 */
enum class SalesDocumentType { Quote, Order, DeliveryNote, Invoice, CreditNote, Dunning }
