/*
 * Shared dialect presets: OLD and MID differ only in BIC lookup order, while NEW also reads party
 * names under Pty and status under Cd.
 */
package de.jalletix.bankimport

// --- Dialekte ---

internal val DIALECT_OLD = CamtDialect(partyNameUnderPty = false, bicElements = listOf("BIC", "BICFI"), statusUnderCd = false)
internal val DIALECT_MID = CamtDialect(partyNameUnderPty = false, bicElements = listOf("BICFI", "BIC"), statusUnderCd = false)
internal val DIALECT_NEW = CamtDialect(partyNameUnderPty = true, bicElements = listOf("BICFI", "BIC"), statusUnderCd = true)
