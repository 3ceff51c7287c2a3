/*
 * Builds DATEV EXTF export files as bytes: one header line, one line of column names, then one
 * line per booking or master record, each ended by CRLF and the whole text passed to
 * Cp1252.encode. Both write methods share headerLine and differ only in category, format name,
 * format version and whether range fields are filled. Fields are joined with semicolons. Text goes
 * through q, and bookingLine and masterLine fill fixed-width field arrays whose unset slots stay
 * empty.
 */
package de.jalletix.datev

import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevFormatVersion
import de.jalletix.model.datev.DatevHeader
import de.jalletix.model.datev.DatevMasterBatch
import de.jalletix.model.datev.DatevMasterRecord

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Schreibt DATEV Format 7.00 — EXTF Buchungsstapel (Kategorie 21) und
 * EXTF Debitoren/Kreditoren (Kategorie 16), CP1252, CRLF.
 */
object DatevExtfV700Writer : DatevFormatWriter {

    /**
     * Supplies the per-kind format version for header field 4, while field 1 comes from the batch
     * header's own version.
     */
    override val version = DatevFormatVersion.V700
    /**
     * Ends every line, including the last one.
     */
    private const val CRLF = "\r\n"

    const val BOOKING_CATEGORY = 21
    const val MASTER_CATEGORY = 16

    override fun writeBookings(batch: DatevBookingBatch): ByteArray {
        val sb = StringBuilder()
        sb.append(
            headerLine(
                h = batch.header,
                category = BOOKING_CATEGORY,
                formatName = "Buchungsstapel",
                formatVersion = version.bookingFormatVersion,
                withRange = true,
            ),
        ).append(CRLF)
        // The name line is unquoted, and its column count also fixes how many fields each booking
        // line has.
        sb.append(DatevBookingColumns.NAMES.joinToString(separator = ";")).append(CRLF)
        for (b in batch.bookings) {
            sb.append(bookingLine(b)).append(CRLF)
        }
        return Cp1252.encode(sb.toString())
    }

    override fun writeMasterData(batch: DatevMasterBatch): ByteArray {
        val sb = StringBuilder()
        sb.append(
            headerLine(
                h = batch.header,
                category = MASTER_CATEGORY,
                formatName = "Debitoren/Kreditoren",
                formatVersion = version.masterDataFormatVersion,
                withRange = false,
            ),
        ).append(CRLF)
        sb.append(DatevMasterColumns.NAMES.joinToString(separator = ";")).append(CRLF)
        for (r in batch.records) {
            sb.append(masterLine(r)).append(CRLF)
        }
        return Cp1252.encode(sb.toString())
    }

    // ---------- Header ----------

    fun headerLine(
        h: DatevHeader,
        category: Int,
        formatName: String,
        formatVersion: Int,
        withRange: Boolean,
    ): String {
        // Holds 31 header fields. Each slot is assigned below, and the join turns any remaining
        // null into an empty field.
        val f = arrayOfNulls<String>(31)
        f[0] = q("EXTF")
        f[1] = h.version.versionNumber.toString()
        f[2] = category.toString()
        f[3] = q(formatName)
        f[4] = formatVersion.toString()
        f[5] = timestamp(h.createdAt)
        f[6] = ""
        // Origin is cut to its first 2 characters before quoting.
        f[7] = q(h.origin.take(2))
        f[8] = q(h.exportedBy)
        f[9] = q("")
        f[10] = h.consultantNumber
        f[11] = h.clientNumber
        f[12] = dateYmd(h.fiscalYearStart)
        f[13] = h.accountLength.toString()
        // Master data passes withRange false, so the date range and fields 18 to 21 stay empty.
        f[14] = if (withRange) dateYmd(h.dateFrom) else ""
        f[15] = if (withRange) dateYmd(h.dateTo) else ""
        // Truncation counts raw characters, so doubled quotes from q can make the written field
        // longer.
        f[16] = q(h.label.take(DatevValidator.MAX_LABEL))
        f[17] = q(h.dictationCode)
        f[18] = if (withRange) h.bookingType.toString() else ""
        f[19] = if (withRange) h.accountingPurpose.toString() else ""
        f[20] = if (withRange) (if (h.committed) "1" else "0") else ""
        f[21] = if (withRange) q(h.currency) else ""
        f[22] = ""
        f[23] = q("")
        f[24] = ""
        f[25] = ""
        f[26] = q(h.chartOfAccounts)
        f[27] = ""
        f[28] = ""
        f[29] = ""
        f[30] = q("")
        return f.joinToString(";") { it ?: "" }
    }

    /**
     * Gives 17 digits: year, month, day, hour, minute and second, then milliseconds from
     * nanoseconds, for example 123456789 ns becomes "123". The month uses ordinal + 1 because the
     * enum ordinal starts at 0.
     */
    fun timestamp(t: LocalDateTime): String =
        "${pad(t.year, 4)}${pad(t.month.ordinal + 1, 2)}${pad(t.day, 2)}" +
            "${pad(t.hour, 2)}${pad(t.minute, 2)}${pad(t.second, 2)}" +
            pad(t.nanosecond / 1_000_000, 3)

    fun dateYmd(d: LocalDate): String =
        "${pad(d.year, 4)}${pad(d.month.ordinal + 1, 2)}${pad(d.day, 2)}"

    fun dateDdMmYyyy(d: LocalDate): String =
        "${pad(d.day, 2)}${pad(d.month.ordinal + 1, 2)}${pad(d.year, 4)}"

    /**
     * Drops the year, so the document date in booking lines carries only day and month.
     */
    fun dateDdMm(d: LocalDate): String =
        "${pad(d.day, 2)}${pad(d.month.ordinal + 1, 2)}"

    // ---------- Buchungssätze ----------

    fun bookingLine(b: DatevBooking): String {
        // Columns not set below stay as unquoted empty strings, so every line has NAMES.size - 1
        // semicolons.
        val f = Array(DatevBookingColumns.NAMES.size) { "" }
        f[DatevBookingColumns.UMSATZ] = amount(b.amountCents)
        f[DatevBookingColumns.SOLL_HABEN] = q(b.debitCredit.code)
        f[DatevBookingColumns.WKZ] = q(b.currency)
        f[DatevBookingColumns.KONTO] = b.account
        f[DatevBookingColumns.GEGENKONTO] = b.counterAccount
        // A null buKey becomes an empty field.
        f[DatevBookingColumns.BU_SCHLUESSEL] = b.buKey ?: ""
        f[DatevBookingColumns.BELEGDATUM] = dateDdMm(b.documentDate)
        f[DatevBookingColumns.BELEGFELD1] = qOrEmpty(b.documentField1)
        f[DatevBookingColumns.BELEGFELD2] = qOrEmpty(b.documentField2)
        f[DatevBookingColumns.BUCHUNGSTEXT] = qOrEmpty(b.postingText)
        f[DatevBookingColumns.BELEGLINK] = qOrEmpty(b.documentLink)
        // Beleginfo-Paare (Art, Inhalt), höchstens 8, ab Spaltenindex 20.
        b.documentInfo.take(8).forEachIndexed { i, (art, inhalt) ->
            f[DatevBookingColumns.BELEGINFO_ART_1 + i * 2] = q(art.take(20))
            f[DatevBookingColumns.BELEGINFO_ART_1 + i * 2 + 1] = q(inhalt.take(210))
        }
        // Written only when true. Otherwise the column stays empty rather than "0".
        if (b.generalReversal) f[GU_COLUMN] = q("1")
        b.taxPeriodDate?.let { f[TAX_PERIOD_COLUMN] = dateDdMmYyyy(it) }
        return f.joinToString(";")
    }

    // Spaltenindizes über den Spaltennamen auflösen.
    private val GU_COLUMN = bookingColumn("Generalumkehr")
    private val TAX_PERIOD_COLUMN = bookingColumn("Datum Zuord.")

    // ---------- Stammdaten ----------

    fun masterLine(r: DatevMasterRecord): String {
        // As with bookings, the array width comes from the column name list.
        val f = Array(DatevMasterColumns.NAMES.size) { "" }
        f[DatevMasterColumns.KONTO] = r.account

        // Name-Spalten je Adresstyp
        when (r.addresseeType) {
            // Type 1 fills person name and first name, type 2 the company name, and any other
            // value the name without details.
            1 -> {
                masterText(f, DatevMasterColumns.NAME_PERSON, r.name)
                masterText(f, DatevMasterColumns.VORNAME_PERSON, r.firstName)
            }
            2 -> masterText(f, DatevMasterColumns.NAME_UNTERNEHMEN, r.name)
            else -> masterText(f, DatevMasterColumns.NAME_OHNE_ANGABE, r.name)
        }
        f[DatevMasterColumns.ADRESSATTYP] = q(r.addresseeType.toString())
        masterText(f, DatevMasterColumns.KURZBEZEICHNUNG, r.shortName)
        masterText(f, DatevMasterColumns.EU_LAND, r.countryCode)
        masterText(f, DatevMasterColumns.EU_USTID, r.vatId)
        // Address kind "STR" is set only if street or city is non-blank.
        if (!r.street.isNullOrBlank() || !r.city.isNullOrBlank()) {
            f[DatevMasterColumns.ADRESSART] = q("STR")
        }
        masterText(f, DatevMasterColumns.STRASSE, r.street)
        masterText(f, DatevMasterColumns.PLZ, r.postalCode)
        masterText(f, DatevMasterColumns.ORT, r.city)
        masterText(f, DatevMasterColumns.LAND, r.datevCountry)
        masterText(f, DatevMasterColumns.ADRESSZUSATZ, r.additionalAddressInfo)
        masterText(f, DatevMasterColumns.TELEFON, r.phone)
        masterText(f, DatevMasterColumns.EMAIL, r.email)
        masterText(f, DatevMasterColumns.INTERNET, r.website)

        // Whitespace is removed and letters uppercased, so "de12 3456" becomes "DE123456" and its
        // country code "DE".
        val iban = r.iban?.filterNot { it.isWhitespace() }?.uppercase()
        // Bank name and BIC are written only alongside a non-blank IBAN, which is then marked as
        // main connection with unquoted "1".
        if (!iban.isNullOrBlank()) {
            masterText(f, DatevMasterColumns.BANKBEZEICHNUNG_1, r.bankName)
            masterText(f, DatevMasterColumns.LAENDERKENNZEICHEN_1, iban.take(2))
            masterText(f, DatevMasterColumns.IBAN_1, iban)
            masterText(f, DatevMasterColumns.SWIFT_1, r.bic?.filterNot { it.isWhitespace() }?.uppercase())
            f[DatevMasterColumns.HAUPTBANKVERBINDUNG_1] = "1"
        }
        masterText(f, DatevMasterColumns.KUNDENNUMMER, r.customerNumber)
        masterText(f, DatevMasterColumns.STEUERNUMMER, r.taxNumber)
        r.language?.let { f[DatevMasterColumns.SPRACHE] = it.toString() }
        // Negative days are dropped. Suppliers accept at most 99 and others at most 999, so 120 is
        // written only for a non-supplier.
        r.paymentTermDays?.takeIf { it >= 0 }?.let { days ->
            if (r.isSupplier) {
                if (days <= 99) f[DatevMasterColumns.KREDITOREN_ZIEL_1] = days.toString()
            } else {
                if (days <= 999) f[DatevMasterColumns.FAELLIGKEIT_DEBITOR] = days.toString()
            }
        }
        masterText(f, DatevMasterColumns.NUMMER_FREMDSYSTEM, r.partnerNumber)

        return f.joinToString(";")
    }

    // ---------- Formatierung ----------

    /** Betrag in Cent → DATEV-Dezimal, z.B. 11956 -> "119,56". */
    fun amount(cents: Long): String {
        // The sign is split off and re-added as text, for example -5 gives abs 5 and "-0,05".
        val abs = if (cents < 0) -cents else cents
        val sign = if (cents < 0) "-" else ""
        // Whole units come from integer division and the remainder is padded to 2 digits, so 11956
        // gives "119" and "56".
        return "$sign${abs / 100},${pad((abs % 100).toInt(), 2)}"
    }

    /** Setzt Text in Anführungszeichen; Steuerzeichen werden zu Leerzeichen, Anführungszeichen verdoppelt. */
    fun q(text: String): String {
        val cleaned = buildString(text.length + 2) {
            for (c in text) {
                // Every character below space, including CR, LF and tab, becomes a space, so a
                // field cannot break the line.
                append(if (c != '\r' && c != '\n' && c != '\t' && c >= ' ') c else ' ')
            }
        }
        // Inner quotes are doubled, for example ab"c becomes "ab""c".
        return "\"" + cleaned.replace("\"", "\"\"") + "\""
    }

    /**
     * Null and "" both give an empty, unquoted field.
     */
    private fun qOrEmpty(text: String?): String =
        if (text.isNullOrEmpty()) "" else q(text)

    // Setzt die Spalte nur bei nicht-leerem Wert, gekürzt auf die Maximallänge der Spalte.
    private fun masterText(f: Array<String>, i: Int, value: String?) {
        // Blank values leave the column's existing empty string.
        if (value.isNullOrBlank()) return
        // A null limit means the trimmed value is kept whole. Otherwise "  Müller " with limit 3
        // becomes "Mül".
        val max = DatevMasterColumns.MAX_LENGTH[i]
        f[i] = q(if (max != null) value.trim().take(max) else value.trim())
    }

    /**
     * padStart only widens, for example 7 with width 3 gives "007", and longer numbers stay whole.
     */
    private fun pad(n: Int, width: Int): String = n.toString().padStart(width, '0')
}
