package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBankFile

/** Eine registrierbare CAMT-Version (Format + Schema-Version eines ISO-20022-Rahmens). */
interface CamtVersionParser {
    val format: BankFileFormat
    /**
     * Uses the "ddd.dd" form and, together with the format, forms the registry key.
     */
    val version: String
    fun parse(root: XmlNode): ParsedBankFile
}
