/*
 * Bundles an imported incoming invoice with its supplier match and possible duplicates.
 */
package de.jalletix.domain.purchases

import de.jalletix.data.Incoming_invoice

data class IncomingInvoiceImportResult(
  val invoice: Incoming_invoice,
  val supplierMatch: SupplierMatchOutcome,
  val duplicates: List<Incoming_invoice>,
)
