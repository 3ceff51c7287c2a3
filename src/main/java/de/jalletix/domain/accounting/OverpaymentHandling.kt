package de.jalletix.domain.accounting

/** How [OpenItemService.settleWithResult] deals with a payment exceeding the outstanding amount. */
enum class OverpaymentHandling {
    /** Reject the payment. */
    REJECT,

    /** Apply only the outstanding amount and report the excess. */
    CLAMP,
}
