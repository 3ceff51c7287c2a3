package de.jalletix.domain.purchases

/** Import source of an incoming invoice. */
enum class IncomingInvoiceSource { MANUAL, EINVOICE, OCR }
