package de.jalletix.domain.purchases

/**
 * Verletzung einer Fachregel im Einkaufsbereich.
 * Gegliedert in "was" / "warum die Regel besteht" / "was der Nutzer tun kann".
 */
class PurchaseRuleException(val what: String, val why: String, val action: String) :
    RuntimeException("$what $why")
