/*
 * Binds CAMT.052 schema 001.02 to DIALECT_OLD, which tries BIC before BICFI.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

class Camt05201Parser : DialectCamtParser(BankFileFormat.CAMT_052, "001.02", DIALECT_OLD)
