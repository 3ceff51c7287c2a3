/*
 * Pairs an audit entry's time text with its description text.
 */
package de.jalletix.app.screens.accounting

data class AuditEntryUi(val time: String, val text: String)
