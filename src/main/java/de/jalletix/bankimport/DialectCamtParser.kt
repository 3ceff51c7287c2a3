/*
 * Turns a parsed CAMT XML tree into statements, balances and transactions. A single logic serves
 * CAMT_052 reports and every other format, and the dialect only changes a few element choices.
 * parse finds the container and passes each statement node to parseStatement, which picks the
 * balances and expands each Ntry through parseEntry. parseEntry filters, signs and dates an entry,
 * then builds one or more transactions through parseEntryBuild, while parseEntryReference supplies
 * the remittance text. One warnings list is passed through these calls and returned with the
 * result, so skipped or merged positions are reported rather than aborting the parse.
 */
package de.jalletix.bankimport

import de.jalletix.core.money.Decimal
import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBalance
import de.jalletix.model.bank.ParsedBankFile
import de.jalletix.model.bank.ParsedBankTransaction
import de.jalletix.model.bank.ParsedStatement
import kotlinx.datetime.LocalDate

/**
 * Ein parametrisierbarer CAMT-Parser – für jede Nachrichtenversion dieselbe Logik,
 * nur andere Element- und Containernamen (siehe [CamtDialect]).
 */
open class DialectCamtParser(
    override val format: BankFileFormat,
    override val version: String,
    private val dialect: CamtDialect,
) : CamtVersionParser {

    /**
     * Both names depend only on format: any format other than CAMT_052 uses the statement
     * container and element names.
     */
    private val containerName: String = if (format == BankFileFormat.CAMT_052) "BkToCstmrAcctRpt" else "BkToCstmrStmt"
    private val statementName: String = if (format == BankFileFormat.CAMT_052) "Rpt" else "Stmt"

    override fun parse(root: XmlNode): ParsedBankFile {
        // A missing container is the only case in this code that throws; a container with no
        // statements yields an empty list plus a warning.
        val container = root.child(containerName)
            ?: throw BankImportParseException("Keine ${format.label}-Nachricht gefunden ($containerName fehlt)")

        val warnings = mutableListOf<String>()
        val statements = container.children(statementName).map { parseStatement(it, warnings) }

        if (statements.isEmpty()) warnings.add("Die Datei enthält keine Kontoauszüge")
        return ParsedBankFile(format, version, statements, warnings)
    }

    private fun parseStatement(stmt: XmlNode, warnings: MutableList<String>): ParsedStatement {
        val iban = ParseSupport.normalizeIban(stmt.textAt("Acct", "Id", "IBAN"))
        val currency = stmt.textAt("Acct", "Ccy")

        var opening: ParsedBalance? = null
        var closing: ParsedBalance? = null
        var fallbackOpening: ParsedBalance? = null

        // Balances are picked by type code, Cd before Prtry. Balances with no code, or with no
        // parseable amount, are skipped, and unknown codes are ignored. If a code repeats, the
        // later balance wins.
        for (bal in stmt.children("Bal")) {
            val code = bal.path("Tp", "CdOrPrtry")?.let { it.textAt("Cd") ?: it.textAt("Prtry") } ?: continue
            val parsed = parseBalance(bal) ?: continue
            when (code) {
                "OPBD" -> opening = parsed
                "CLBD" -> closing = parsed
                "PRCD" -> fallbackOpening = parsed
            }
        }

        val transactions = buildList {
            for (ntry in stmt.children("Ntry")) addAll(parseEntry(ntry, warnings))
        }

        // PRCD stands in for the opening balance only when no OPBD balance was found.
        val effectiveOpening = opening ?: fallbackOpening
        return ParsedStatement(
            accountIban = iban,
            statementId = stmt.textAt("Id"),
            currency = currency,
            openingBalance = effectiveOpening,
            closingBalance = closing,
            transactions = transactions,
        )
    }

    private fun parseBalance(bal: XmlNode): ParsedBalance? {
        val amount = amountOf(bal.child("Amt")) ?: return null
        val indicator = bal.textAt("CdtDbtInd")
        // Any indicator other than DBIT, including a missing one, keeps the amount positive; for
        // example, 100.00 with DBIT becomes -100.00.
        val signed = if (indicator == "DBIT") amount.negate() else amount
        return ParsedBalance(signed, dateOf(bal.child("Dt")))
    }

    /** Eintrag (camt Ntry) → 0..n Buchungen (bei Sammelbuchungen eine pro Untereintrag). */
    private fun parseEntry(ntry: XmlNode, warnings: MutableList<String>): List<ParsedBankTransaction> {
        // With statusUnderCd only Sts/Cd is read; otherwise the flat Sts text is tried first, then
        // the nested Cd.
        val status = if (dialect.statusUnderCd) {
            ntry.textAt("Sts", "Cd")
        } else {
            ntry.textAt("Sts") ?: ntry.textAt("Sts", "Cd")
        }
        // A missing status counts as booked; only an explicit code other than BOOK drops the
        // entry, with a warning.
        if (status != null && status != "BOOK") {
            warnings.add("Nicht gebuchte Position (Status $status) übersprungen")
            return emptyList()
        }

        val amount = amountOf(ntry.child("Amt"))
        if (amount == null) {
            warnings.add("Position ohne Betrag übersprungen")
            return emptyList()
        }

        val debit = ntry.textAt("CdtDbtInd") == "DBIT"
        // A reversal is "true" in any letter case or "1"; anything else, including absence, is not
        // a reversal.
        val reversal = ntry.textAt("RvslInd").let { it.equals("true", true) || it == "1" }
        val signed = if (debit) amount.negate() else amount

        val valueDate = dateOf(ntry.child("ValDt"))
        // The booking date falls back to the value date, and the entry is dropped only when both
        // are missing.
        val bookingDate = dateOf(ntry.child("BookgDt")) ?: valueDate
        if (bookingDate == null) {
            warnings.add("Position ohne Buchungsdatum übersprungen")
            return emptyList()
        }
        // Currency comes from the Ccy attribute of the entry's Amt and defaults to EUR.
        val currency = ntry.child("Amt")?.attributes?.get("Ccy") ?: "EUR"
        // Gegenpartei: bei Belastung der Empfänger, bei Gutschrift der Zahler; ein Storno kehrt das um.
        val counterpartySide = if (debit != reversal) "Cdtr" else "Dbtr"
        val details = ntry.children("NtryDtls").flatMap { it.children("TxDtls") }
        val entryText = ParseSupport.blankToNull(ntry.textAt("AddtlNtryInf"))

        // No TxDtls gives one transaction whose reference is the collapsed entry text. One detail
        // gives one transaction with the entry amount. Several details are split only if every leg
        // amount parses and the legs sum to the unsigned entry amount; for example, legs 30.00 and
        // 70.00 on a 100.00 debit become -30.00 and -70.00.
        return when {
            details.isEmpty() -> listOf(parseEntryBuild(counterpartySide, ntry, bookingDate, valueDate, currency, entryText, null, signed, ParseSupport.collapseWhitespace(entryText ?: "")))
            details.size == 1 -> listOf(parseEntryBuild(counterpartySide, ntry, bookingDate, valueDate, currency, entryText, details[0], signed, parseEntryReference(entryText, details[0])))
            else -> {
                // A leg amount prefers AmtDtls/TxAmt/Amt over the detail's own Amt.
                val legAmounts = details.map { amountOf(it.path("AmtDtls", "TxAmt")?.child("Amt") ?: it.child("Amt")) }
                if (legAmounts.all { it != null }) {
                    val sum = legAmounts.fold(Decimal.fromInt(0)) { acc, d -> acc + d!! }
                    // The sum is compared with the unsigned amount because leg amounts are
                    // unsigned; the debit sign is applied to each leg afterwards.
                    if (sum == amount) {
                        return details.mapIndexed { i, tx ->
                            val legAmount = legAmounts[i]!!
                            parseEntryBuild(counterpartySide, ntry, bookingDate, valueDate, currency, entryText, tx, if (debit) legAmount.negate() else legAmount, parseEntryReference(entryText, tx))
                        }
                    }
                    // This warning appears only when all legs parsed but their sum differs; a
                    // missing leg amount falls through to the merged result without a warning.
                    warnings.add("Sammelbuchung: Einzelbeträge ergeben nicht den Gesamtbetrag, Position wird als Ganzes importiert")
                }
                // The merged result keeps the full signed amount and takes the counterparty from
                // the first detail. It joins the non-empty references of all details with " | ".
                listOf(parseEntryBuild(counterpartySide, ntry, bookingDate, valueDate, currency, entryText, details.first(), signed, details.map { parseEntryReference(entryText, it) }.filter { it.isNotEmpty() }.joinToString(" | ")))
            }
        }
    }

    private fun parseEntryBuild(
        counterpartySide: String,
        ntry: XmlNode,
        bookingDate: LocalDate,
        valueDate: LocalDate?,
        currency: String,
        entryText: String?,
        tx: XmlNode?,
        signedAmount: Decimal,
        reference: String,
    ): ParsedBankTransaction {
        // Name, account and agent are all read from the chosen side, for example Cdtr, CdtrAcct
        // and CdtrAgt/FinInstnId.
        val parties = tx?.path("RltdPties")
        val partyNode = parties?.child(counterpartySide)
        val counterpartyName = partyName(partyNode)
        val ibanNode = parties?.child("${counterpartySide}Acct")
        val counterpartyIban = ParseSupport.normalizeIban(ibanNode?.textAt("Id", "IBAN"))
        val finInstn = tx?.path("RltdAgts", "${counterpartySide}Agt", "FinInstnId")
        // Zuerst die Elementnamen des Dialekts, danach BIC und BICFI.
        val counterpartyBic = finInstn?.let { fin ->
            dialect.bicElements.firstNotNullOfOrNull { fin.textAt(it) }
                ?: fin.textAt("BIC")
                ?: fin.textAt("BICFI")
        }

        val refs = tx?.child("Refs")
        // The placeholders NOTPROVIDED and NONREF, in any letter case, become null.
        val endToEndId = refs?.textAt("EndToEndId")?.takeUnless { it.equals("NOTPROVIDED", true) || it.equals("NONREF", true) }
        // The bank reference is AcctSvcrRef in Refs, then TxId, then the entry-level AcctSvcrRef;
        // without tx, only the entry level is used.
        val bankRef = refs?.textAt("AcctSvcrRef") ?: refs?.textAt("TxId") ?: ntry.textAt("AcctSvcrRef")
        val mandateId = refs?.textAt("MndtId")

        // The creditor id is the last Id element under CdtrSchmeId that has no children and
        // non-empty text.
        val creditorId = tx?.descendant("CdtrSchmeId")?.descendants("Id")
            ?.lastOrNull { it.children.isEmpty() && it.text.isNotEmpty() }
            ?.text

        return ParsedBankTransaction(
            bookingDate = bookingDate,
            valueDate = valueDate,
            amount = signedAmount,
            currency = currency,
            counterpartyName = ParseSupport.blankToNull(counterpartyName),
            counterpartyIban = counterpartyIban,
            counterpartyBic = ParseSupport.normalizeBic(counterpartyBic),
            reference = reference,
            endToEndId = endToEndId,
            transactionId = bankRef,
            mandateReference = mandateId,
            creditorId = creditorId,
            bookingText = entryText,
        )
    }

    private fun partyName(party: XmlNode?): String? = if (party == null) null else {
        val direct = party.textAt("Nm")
        val nested = party.textAt("Pty", "Nm")
        // The dialect flag decides whether Pty/Nm or the direct Nm is preferred; the other serves
        // as the fallback.
        if (dialect.partyNameUnderPty) nested ?: direct else direct ?: nested
    }

    private fun amountOf(node: XmlNode?): Decimal? =
        node?.text?.takeIf { it.isNotEmpty() }?.let {
            try {
                Decimal.parsePlain(it)
            } catch (e: NumberFormatException) {
                null
            }
        }

    private fun dateOf(node: XmlNode?): LocalDate? {
        if (node == null) return null
        // Accepts a Dt child, a DtTm child, or the node's own text, in that order.
        val text = node.textAt("Dt") ?: node.textAt("DtTm") ?: node.text.takeIf { it.isNotEmpty() } ?: return null
        // Only the leading yyyy-mm-dd is used, so the time and offset of a date-time are ignored;
        // text without that prefix gives null.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(text) ?: return null
        return ParseSupport.date(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }

    /**
     * Verwendungszweck aus Ustrd- und Strd-Elementen, sonst AddtlTxInf bzw. der Text des Eintrags.
     */
    private fun parseEntryReference(entryText: String?, tx: XmlNode?): String {
        val rmt = tx?.child("RmtInf")
        val ustrd = rmt?.children("Ustrd")?.map { it.text }?.filter { it.isNotEmpty() } ?: emptyList()
        val strd = rmt?.children("Strd")?.flatMap { s ->
            listOfNotNull(s.textAt("CdtrRefInf", "Ref")) +
                s.children("AddtlRmtInf").mapNotNull { it.text.takeIf { t -> t.isNotEmpty() } }
        } ?: emptyList()
        // Unstructured lines come first, then structured creditor references and AddtlRmtInf,
        // joined by spaces. Without any of these, the reference falls back to AddtlTxInf, then the
        // entry text, then an empty string, with whitespace collapsed.
        val parts = ustrd + strd
        val text = if (parts.isNotEmpty()) parts.joinToString(" ") else tx?.textAt("AddtlTxInf") ?: entryText ?: ""
        return ParseSupport.collapseWhitespace(text)
    }
}
