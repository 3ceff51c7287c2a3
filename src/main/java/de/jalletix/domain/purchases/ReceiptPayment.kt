/*
 * Maps between the payment labels stored on a receipt and the app's payment methods.
 */
package de.jalletix.domain.purchases

/** Zahlart auf dem Beleg. */
enum class ReceiptPayment(val label: String) {
    BANK("Bank"), CASH("Kasse"), OPEN("Noch offen");

    companion object {
        /**
         * Any label without a matching entry, and null, falls back to BANK.
         */
        fun fromInfo(info: String?): ReceiptPayment =
            entries.firstOrNull { it.label == info } ?: BANK

        fun of(method: PaymentMethod): String = when (method) {
            PaymentMethod.BANK -> BANK.label
            PaymentMethod.CASH -> CASH.label
            // "Privat" has no entry here, so reading it back through fromInfo yields BANK.
            PaymentMethod.PRIVATE -> "Privat"
        }
    }
}
