/*
 * Binds CAMT.052 schema 001.08 to DIALECT_NEW: names under Pty, status in Cd.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

class Camt05208Parser : DialectCamtParser(BankFileFormat.CAMT_052, "001.08", DIALECT_NEW)
