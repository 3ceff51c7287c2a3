/*
 * Feeds hand-written bank statements in CAMT.053 XML, MT940 and CSV form through BankFileParser
 * and CsvBankParser, then checks the transactions they yield field by field. Each test starts from
 * raw bytes in a chosen encoding, so format detection and charset handling run on the same path as
 * parsing. Most fixtures repeat one debit of 119 to the same counterparty IBAN with a reference
 * and an end-to-end id, so similar assertions recur across formats. Fingerprinting, skipped CSV
 * rows and warnings for unreadable dates are checked on the parsed results.
 */
package de.jalletix.bankimport

import de.jalletix.core.money.Decimal
import de.jalletix.model.bank.BankFileFormat
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class BankImportTest {

    /**
     * One statement with an opening balance and two booked entries. The first is a single debit
     * with full transaction details. The second is a credit of 100.00 whose two TxDtls legs of
     * 60.00 and 40.00 each name their own debtor and remittance text. The account IBAN is written
     * with spaces, which the accountIban assertion expects to be removed.
     */
    private val camt053 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08">
          <BkToCstmrStmt>
            <Stmt>
              <Id>2026-03</Id>
              <Acct><Id><IBAN>DE89 3704 0044 0532 0130 00</IBAN></Id><Ccy>EUR</Ccy></Acct>
              <Bal><Tp><CdOrPrtry><Cd>OPBD</Cd></CdOrPrtry></Tp><Amt Ccy="EUR">1000.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-03-01</Dt></Dt></Bal>
              <Ntry>
                <Amt Ccy="EUR">119.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
                <BookgDt><Dt>2026-03-05</Dt></BookgDt><ValDt><Dt>2026-03-06</Dt></ValDt>
                <AddtlNtryInf>SEPA-Überweisung</AddtlNtryInf>
                <NtryDtls><TxDtls>
                  <Refs><EndToEndId>RE-2026-17</EndToEndId></Refs>
                  <RltdPties><Cdtr><Pty><Nm>Müller Bürobedarf GmbH</Nm></Pty></Cdtr>
                    <CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct></RltdPties>
                  <RmtInf><Ustrd>Rechnung 4711</Ustrd></RmtInf>
                </TxDtls></NtryDtls>
              </Ntry>
              <Ntry>
                <Amt Ccy="EUR">100.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
                <BookgDt><Dt>2026-03-07</Dt></BookgDt>
                <NtryDtls>
                  <TxDtls><Amt Ccy="EUR">60.00</Amt><RltdPties><Dbtr><Pty><Nm>Anna</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>RE 1</Ustrd></RmtInf></TxDtls>
                  <TxDtls><Amt Ccy="EUR">40.00</Amt><RltdPties><Dbtr><Pty><Nm>Bert</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>RE 2</Ustrd></RmtInf></TxDtls>
                </NtryDtls>
              </Ntry>
            </Stmt>
          </BkToCstmrStmt>
        </Document>
    """.trimIndent()

    @Test
    fun `a CAMT_053 statement is detected and read with amounts, dates and counterparty`() {
        val bytes = camt053.toByteArray()
        val detected = BankFileParser.detect(bytes)
        assertEquals(BankFileFormat.CAMT_053, detected.format)
        // The version is the tail of the camt.053.001.08 namespace, so only 001.08 is expected.
        assertEquals("001.08", detected.version)

        val file = BankFileParser.parse(bytes)
        assertEquals("DE89370400440532013000", file.accountIban)
        // openingBalance is nullable; the OPBD balance of 1000.00 with CRDT must come out as a
        // positive 1000.
        assertEquals(Decimal.parsePlain("1000"), file.statements.single().openingBalance?.amount)
        val tx = file.transactions.first()
        // The DBIT indicator turns the unsigned 119.00 into a negative amount.
        assertEquals(Decimal.parsePlain("-119"), tx.amount)
        assertEquals(LocalDate(2026, 3, 5), tx.bookingDate)
        // Booking and value dates are read from BookgDt and ValDt separately, which is why they
        // differ by one day here.
        assertEquals(LocalDate(2026, 3, 6), tx.valueDate)
        assertEquals("Müller Bürobedarf GmbH", tx.counterpartyName)
        assertEquals("DE02120300000000202051", tx.counterpartyIban)
        assertEquals("Rechnung 4711", tx.reference)
        assertEquals("RE-2026-17", tx.endToEndId)
    }

    @Test
    fun `a CAMT statement declared as ISO-8859-15 keeps its euro signs and letters`() {
        // Declares the XML as ISO-8859-15 and adds characters that ISO-8859-1 lacks (the euro
        // sign, Š, Ž). Because the bytes really are in that charset, a reader that ignored the
        // declaration would garble them.
        val latin9 = camt053.replace("UTF-8", "ISO-8859-15").replace("Rechnung 4711", "Rechnung 4711 zzgl. 5 € Šimon Žák")
        val tx = BankFileParser.parse(latin9.toByteArray(charset("ISO-8859-15"))).transactions.first()
        assertEquals("Rechnung 4711 zzgl. 5 € Šimon Žák", tx.reference)
    }

    @Test
    fun `a CAMT batch entry is split into its legs when they add up to the entry`() {
        // drop(1) skips the single debit. The batch credit must come back as two transactions
        // rather than one of 100, because 60 + 40 equals the entry amount.
        val legs = BankFileParser.parse(camt053.toByteArray()).transactions.drop(1)
        assertEquals(listOf("60", "40"), legs.map { it.amount.toPlainString() })
        assertEquals(listOf("Anna", "Bert"), legs.map { it.counterpartyName })
        assertEquals(listOf("RE 1", "RE 2"), legs.map { it.reference })
    }

    @Test
    fun `an MT940 statement is detected and read with structured purpose fields`() {
        // Each :61: line packs a YYMMDD value date, an optional MMDD booking date, the debit or
        // credit mark and a comma-decimal amount, then the type and the bank reference after //.
        // The :86: line after it carries ?nn subfields, and the assertions map them this way: ?00
        // booking text, ?20 EREF+, ?21 SVWZ+, ?30 BIC, ?31 IBAN and ?32 name. The first :86: wraps
        // onto a second line, and the second :61: has no booking date.
        val mt940 = listOf(
            ":20:STARTUMS",
            ":25:37040044/0532013000",
            ":28C:00003/001",
            ":60F:C260301EUR1000,00",
            ":61:2603060305DR119,00NMSCNONREF//BANKREF1",
            ":86:177?00SEPA-UEBERWEISUNG?20EREF+RE-2026-17?21SVWZ+Rechnung 4711",
            "?30COBADEFFXXX?31DE02120300000000202051?32Mueller Buerobedarf GmbH",
            ":61:260307C250,50NMSCNONREF",
            ":86:166?00GUTSCHRIFT?20Zahlung Kunde?32Anna Schmidt",
            ":62F:C260307EUR1131,50",
            "-",
        ).joinToString("\r\n")
        // The MT940 text is joined with CRLF and encoded as ISO-8859-1 before detection.
        val bytes = mt940.toByteArray(Charsets.ISO_8859_1)
        assertEquals(BankFileFormat.MT940, BankFileParser.detect(bytes).format)

        val file = BankFileParser.parse(bytes)
        // The destructuring relies on the :61: lines keeping their order: the first is the debit,
        // the second the credit.
        val (debit, credit) = file.transactions
        assertEquals(Decimal.parsePlain("-119"), debit.amount)
        // The four-digit booking date carries no year; the expected value shows that it takes the
        // year of the six-digit value date before it.
        assertEquals(LocalDate(2026, 3, 5), debit.bookingDate)
        assertEquals(LocalDate(2026, 3, 6), debit.valueDate)
        assertEquals("Mueller Buerobedarf GmbH", debit.counterpartyName)
        assertEquals("DE02120300000000202051", debit.counterpartyIban)
        assertEquals("COBADEFFXXX", debit.counterpartyBic)
        assertEquals("Rechnung 4711", debit.reference)
        assertEquals("RE-2026-17", debit.endToEndId)
        assertEquals("BANKREF1", debit.transactionId)
        assertEquals("SEPA-UEBERWEISUNG", debit.bookingText)
        assertEquals(Decimal.parsePlain("250.5"), credit.amount)
        assertEquals("Anna Schmidt", credit.counterpartyName)
        // The closing balance from :62F: matches the data: 1000.00 - 119.00 + 250.50 = 1131.50.
        assertEquals(Decimal.parsePlain("1131.5"), file.statements.single().closingBalance?.amount)
    }

    /**
     * A bank export with quoted fields, semicolons, two-digit years and German number format.
     * Counting the header as row 1, row 3 has no valid booking date and row 4 no valid amount. Row
     * 5 is valid, which shows that a bad row does not stop the parse.
     */
    private val sparkasseCsv = listOf(
        "\"Auftragskonto\";\"Buchungstag\";\"Valutadatum\";\"Buchungstext\";\"Verwendungszweck\";\"Glaeubiger ID\";\"Mandatsreferenz\";\"Beguenstigter/Zahlungspflichtiger\";\"Kontonummer/IBAN\";\"BIC (SWIFT-Code)\";\"Betrag\";\"Waehrung\"",
        "\"DE89370400440532013000\";\"05.03.26\";\"06.03.26\";\"FOLGELASTSCHRIFT\";\"Strom März\";\"DE98ZZZ09999999999\";\"M-17\";\"Stadtwerke Köln\";\"DE02120300000000202051\";\"BYLADEM1001\";\"-1.234,56\";\"EUR\"",
        "\"DE89370400440532013000\";\"kein Datum\";\"\";\"GUTSCHRIFT\";\"Zahlung\";\"\";\"\";\"Anna\";\"\";\"\";\"10,00\";\"EUR\"",
        "\"DE89370400440532013000\";\"07.03.26\";\"07.03.26\";\"GUTSCHRIFT\";\"RE 4711\";\"\";\"\";\"Bert\";\"\";\"\";\"abc\";\"EUR\"",
        "\"DE89370400440532013000\";\"08.03.26\";\"08.03.26\";\"GUTSCHRIFT\";\"RE 4712\";\"\";\"\";\"Carla\";\"\";\"\";\"50,00\";\"EUR\"",
    ).joinToString("\r\n")

    @Test
    fun `a CSV statement is detected with its dialect and columns and read`() {
        // The fixture is encoded as ISO-8859-1, so the umlauts survive only if detection finds
        // that encoding.
        val bytes = sparkasseCsv.toByteArray(Charsets.ISO_8859_1)
        val detected = BankFileParser.detect(bytes)
        assertEquals(BankFileFormat.CSV, detected.format)

        // analyzeText works on the text and encoding that detect already found, not on the raw
        // bytes.
        val analysis = CsvBankParser.analyzeText(detected.text, detected.encoding)
        assertEquals(';', analysis.dialect.delimiter)
        assertEquals("Sparkasse", analysis.bankProfile)

        val file = BankFileParser.parse(bytes)
        assertEquals("DE89370400440532013000", file.accountIban)
        val tx = file.transactions.first()
        // In -1.234,56 the dot separates thousands and the comma decimals, giving -1234.56; the
        // two-digit year 26 must become 2026.
        assertEquals(Decimal.parsePlain("-1234.56"), tx.amount)
        assertEquals(LocalDate(2026, 3, 5), tx.bookingDate)
        assertEquals("Stadtwerke Köln", tx.counterpartyName)
        assertEquals("DE02120300000000202051", tx.counterpartyIban)
        assertEquals("Strom März", tx.reference)
        assertEquals("M-17", tx.mandateReference)
        assertEquals("FOLGELASTSCHRIFT", tx.bookingText)
    }

    @Test
    fun `CSV rows without a date or amount are skipped and reported with their line`() {
        val result = CsvBankParser.parse(sparkasseCsv.toByteArray(Charsets.ISO_8859_1))
        // Row numbers count the header as row 1. The Anna row fails on "kein Datum", and the Bert
        // row fails on its amount "abc".
        assertEquals(listOf(3, 4), result.skipped.map { it.rowNumber })
        assertEquals(listOf("Kein gültiges Buchungsdatum", "Kein gültiger Betrag"), result.skipped.map { it.reason })
        // Only the two good rows remain, and each skipped row is also added to the file's warnings
        // as "Zeile n: reason".
        assertEquals(2, result.file.transactions.size)
        assertEquals("Zeile 3: Kein gültiges Buchungsdatum", result.file.warnings.first())
    }

    @Test
    fun `CSV with Soll and Haben columns gives debits a negative sign`() {
        // This CSV uses commas, ISO dates and dot decimals. Soll holds debits and Haben credits,
        // and the empty cell on the other side must not make the row invalid.
        val csv = "Datum,Empfänger,Verwendungszweck,Soll,Haben\n" +
            "2026-03-05,Stadtwerke,Strom,119.00,\n" +
            "2026-03-06,Anna,RE 1,,80.50\n"
        val file = BankFileParser.parse(csv.toByteArray())
        assertEquals(listOf("-119", "80.5"), file.transactions.map { it.amount.toPlainString() })
    }

    @Test
    fun `fingerprints are stable across imports and tell duplicates within a file apart`() {
        val tx = BankFileParser.parse(camt053.toByteArray()).transactions.first()
        // Two identical copies of tx get distinct fingerprints, so the fingerprint depends on more
        // than the transaction's own fields; the changed reference gives a third.
        val first = TransactionFingerprint.forFile(listOf(tx, tx, tx.copy(reference = "Rechnung 4712")))
        assertEquals(3, first.toSet().size)
        // Repeating the call on an equal list yields an equal list, which lets a re-import of the
        // same file find its earlier rows.
        assertEquals(first, TransactionFingerprint.forFile(listOf(tx, tx, tx.copy(reference = "Rechnung 4712"))))
        // Spelling and spacing of the same data do not change the fingerprint.
        assertEquals(first[0], TransactionFingerprint.forFile(listOf(tx.copy(reference = "  RECHNUNG   4711 "))).single())
        // Flipping only the sign changes the fingerprint, so a debit and a credit of the same size
        // stay distinct here.
        assertNotEquals(first[0], TransactionFingerprint.forFile(listOf(tx.copy(amount = tx.amount.negate()))).single())
    }

    @Test
    fun `an MT940 transaction with an impossible value date is reported as a warning`() {
        val mt940 = listOf(
            ":20:STARTUMS",
            ":25:37040044/0532013000",
            ":60F:C260301EUR1000,00",
            ":61:260231C50,00NMSCNONREF",
            ":61:260307C250,50NMSCNONREF",
            ":62F:C260307EUR1250,50",
            "-",
        ).joinToString("\r\n")
        // The first :61: names a day that its month does not have. That transaction is dropped,
        // the second is kept, and exactly one warning naming the field is recorded.
        val file = BankFileParser.parse(mt940.toByteArray(Charsets.ISO_8859_1))
        assertEquals(1, file.transactions.size)
        assertEquals(listOf("Valutadatum (:61:) nicht lesbar"), file.warnings)
    }
}
