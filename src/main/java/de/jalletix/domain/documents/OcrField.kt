/*
 * Invoice fields OCR can extract; names label stored results and search text.
 */
package de.jalletix.domain.documents

enum class OcrField { SUPPLIER, INVOICE_NUMBER, DATE, GROSS, NET, VAT, IBAN, VAT_ID }
