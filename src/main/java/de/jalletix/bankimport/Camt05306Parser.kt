/*
 * Binds CAMT.053 schema 001.06 to DIALECT_MID, which tries BICFI before BIC.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

class Camt05306Parser : DialectCamtParser(BankFileFormat.CAMT_053, "001.06", DIALECT_MID)
