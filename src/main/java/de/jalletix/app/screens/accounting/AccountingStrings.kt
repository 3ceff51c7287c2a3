package de.jalletix.app.screens.accounting

/**
 * Liefert die deutschen UI-Strings für das Buchhaltungs-Modul.
 * Konkret: [DeAccountingStrings].
 */
val accountingStrings: AccountingStringsSpec = DeAccountingStrings
