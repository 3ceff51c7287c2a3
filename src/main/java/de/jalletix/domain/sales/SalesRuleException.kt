package de.jalletix.domain.sales

/** Was passiert, warum diese Regel existiert, was der Nutzer tun kann. */
class SalesRuleException(val what: String, val why: String, val action: String) :
    RuntimeException("$what $why")
