package de.jalletix.domain.banking

/** Nutzer-Wahl, wie der über die Rechnung hinausgehende Betrag gehandhabt wird. */
sealed class OverpaymentChoice {
    /** Überzahlung als Kundenguthaben vormerken. */
    data object CustomerCredit : OverpaymentChoice()

    /** Überzahlung auf ein Differenzkonto buchen. */
    data class Difference(val accountId: String) : OverpaymentChoice()
}
