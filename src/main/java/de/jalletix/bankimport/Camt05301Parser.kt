/*
 * Binds CAMT.053 schema 001.02 to DIALECT_OLD, which tries BIC before BICFI.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

class Camt05301Parser : DialectCamtParser(BankFileFormat.CAMT_053, "001.02", DIALECT_OLD)
