/*
 * Checks a DATEV booking batch for plausibility and returns every problem found as a list of
 * DatevIssue values, without stopping at the first one. validate checks the header fields first
 * and then hands each booking to validateBooking, which calls checkAccount once for the account
 * and once for the counter account. All checks append to one shared mutable list, so issues appear
 * in that order: header issues, then each booking's issues in batch order. The context's
 * known-account and person-account sets are optional, and a null set skips its lookup. An empty
 * result means that no check fired.
 */
package de.jalletix.datev

import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevFormatVersion
import de.jalletix.model.datev.DatevHeader
import de.jalletix.model.datev.DatevIssue
import de.jalletix.model.datev.DatevIssueSeverity
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * DATEV plausibility checks over a [DatevBookingBatch].
 *
 * Header problems are reported without a booking; booking problems carry the
 * booking's journal entry id and source reference.
 */
object DatevValidator {

    /** Maximum length of Belegfeld 1. */
    const val MAX_BELEGFELD1 = 36

    /** Maximum length of the Buchungstext. */
    const val MAX_BUCHUNGSTEXT = 60

    /** Maximum length of the batch label header field. */
    const val MAX_LABEL = 30

    /** Characters DATEV accepts in field 1 besides letters and digits. */
    private const val BELEGFELD_EXTRA = "\$&%*+-/"

    /**
     * The severity of each issue decides what the caller does with the batch. Only the batch label
     * produces a header warning. The other header checks produce errors, and booking checks can
     * produce either.
     */
    fun validate(
        batch: DatevBookingBatch,
        context: DatevValidationContext = DatevValidationContext(),
    ): List<DatevIssue> {
        val issues = mutableListOf<DatevIssue>()
        val h = batch.header

        // --- header -----------------------------------------------------------
        if (!DatevWriters.isSupported(h.version.versionNumber)) {
            issues += error(
                "DATEV_VERSION",
                "Die DATEV-Formatversion ${h.version.versionNumber} wird nicht unterstützt.",
                "JalleTix kann nur EXTF ${DatevWriters.supported.joinToString { it.versionNumber.toString() }} schreiben.",
                "Verwenden Sie eine unterstützte Formatversion.",
            )
        }
        // The expression is true when the number is missing or out of range. toLongOrNull gives
        // null for an empty or non-numeric value, and null compared with != false counts as
        // invalid. For example, "0" fails because it is below 1, "1234567" passes, and "10000000"
        // fails because it is at or above the limit, which allows at most seven digits.
        if (h.consultantNumber.toLongOrNull()?.let { it < 1 || it >= 10_000_000 } != false) {
            issues += error(
                "DATEV_CONSULTANT",
                "Die Beraternummer fehlt oder ist ungültig.",
                "DATEV erwartet eine Beraternummer mit 1 bis 7 Ziffern im Kopf der Datei.",
                "Tragen Sie die Beraternummer in den Firmeneinstellungen ein.",
            )
        }
        // This uses the same null-or-out-of-range test as the consultant number, with a limit of
        // five digits. For example, "12345" passes, while "100000" and an empty string both fail.
        if (h.clientNumber.toLongOrNull()?.let { it < 1 || it >= 100_000 } != false) {
            issues += error(
                "DATEV_CLIENT",
                "Die Mandantennummer fehlt oder ist ungültig.",
                "DATEV erwartet eine Mandantennummer mit 1 bis 5 Ziffern im Kopf der Datei.",
                "Tragen Sie die Mandantennummer in den Firmeneinstellungen ein.",
            )
        }
        if (h.dateFrom > h.dateTo) {
            issues += error(
                "DATEV_RANGE",
                "Der Zeitraum ist ungültig: Beginn liegt nach dem Ende.",
                "Ein Buchungsstapel benötigt einen Zeitraum von-bis.",
                "Wählen Sie einen gültigen Zeitraum.",
            )
        }
        // The fiscal year is taken to run one year minus one day from its start. For example, a
        // start on 1 January gives an end on 31 December of the same year. The check below
        // requires the whole export range to lie inside that span.
        val fiscalYearEnd = h.fiscalYearStart.plus(DatePeriod(years = 1)).plus(DatePeriod(days = -1))
        if (h.dateFrom < h.fiscalYearStart || h.dateTo > fiscalYearEnd) {
            issues += error(
                "DATEV_FISCAL_YEAR",
                "Der Zeitraum liegt nicht innerhalb eines Wirtschaftsjahres.",
                "DATEV verarbeitet einen Buchungsstapel nur für ein Wirtschaftsjahr (ab ${h.fiscalYearStart}).",
                "Exportieren Sie jedes Wirtschaftsjahr einzeln.",
            )
        }
        if (h.currency != "EUR") {
            issues += error(
                "DATEV_CURRENCY",
                "Die Währung ${h.currency} wird nicht unterstützt.",
                "Der Export unterstützt ausschließlich EUR-Buchungen.",
                "Buchen Sie in EUR.",
            )
        }
        // The range is inclusive, so lengths 4 and 8 are accepted. checkAccount later uses this
        // same length to tell ledger accounts from person accounts.
        if (h.accountLength !in 4..8) {
            issues += error(
                "DATEV_ACCOUNT_LENGTH",
                "Die Sachkontenlänge ${h.accountLength} ist ungültig.",
                "DATEV erlaubt Sachkontenlängen von 4 bis 8 Stellen.",
                "Verwenden Sie eine Sachkontenlänge zwischen 4 und 8.",
            )
        }
        // This is only a warning, because an overlong label is cut off rather than rejected.
        if (h.label.length > MAX_LABEL) {
            issues += warning(
                "DATEV_LABEL",
                "Die Bezeichnung des Stapels ist länger als $MAX_LABEL Zeichen.",
                "DATEV schneidet die Bezeichnung ab.",
                "Kürzen Sie die Bezeichnung.",
            )
        }

        // --- bookings ---------------------------------------------------------
        for (b in batch.bookings) {
            // Each booking appends to the same list, so one booking can add several issues and
            // nothing stops at the first.
            validateBooking(b, batch, context, issues)
        }
        return issues
    }

    /**
     * Every rule below runs independently. A single booking can therefore report an amount, a
     * date, both accounts and its texts all at once.
     */
    private fun validateBooking(
        b: DatevBooking,
        batch: DatevBookingBatch,
        ctx: DatevValidationContext,
        out: MutableList<DatevIssue>,
    ) {
        val h = batch.header
        val ref = b.sourceReference

        // Zero is rejected as well as negative values. The direction of a booking belongs in the
        // debit/credit flag, not in the sign.
        if (b.amountCents <= 0) {
            bookingError(
                out, b, ref,
                "DATEV_AMOUNT",
                "Der Betrag ist 0 oder negativ.",
                "Umsatz wird in DATEV ohne Vorzeichen als positiver Betrag erwartet; die Richtung steht im Soll/Haben-Kennzeichen.",
                "Prüfen Sie die Buchung.",
            )
        }
        if (b.currency != "EUR") {
            bookingError(
                out, b, ref,
                "DATEV_CURRENCY",
                "Die Währung ${b.currency} wird nicht unterstützt.",
                "Der Export unterstützt nur EUR.",
                "Buchen Sie in EUR.",
            )
        }
        // Both bounds are inclusive. If the header range is inverted, no date can satisfy both
        // bounds, so every booking is flagged here too.
        if (b.documentDate < h.dateFrom || b.documentDate > h.dateTo) {
            bookingError(
                out, b, ref,
                "DATEV_DATE",
                "Das Belegdatum ${b.documentDate} liegt außerhalb des Exportzeitraums.",
                "Der Buchungsstapel deckt nur ${h.dateFrom} bis ${h.dateTo} ab.",
                "Passen Sie den Zeitraum oder das Belegdatum an.",
            )
        }

        // Accounts.
        checkAccount(b.account, "Konto", h.accountLength, ctx, b, out)
        // Both accounts are checked separately, so a bad account and a bad counter account give
        // two issues. The identical-account check below also runs even when both accounts were
        // already reported as malformed.
        checkAccount(b.counterAccount, "Gegenkonto", h.accountLength, ctx, b, out)
        if (b.account == b.counterAccount) {
            bookingError(
                out, b, ref,
                "DATEV_SAME_ACCOUNT",
                "Konto und Gegenkonto sind identisch (${b.account}).",
                "DATEV lehnt Buchungen auf dasselbe Konto ab.",
                "Prüfen Sie die Kontenzuordnung der Buchung.",
            )
        }

        // BU key.
        val bu = b.buKey
        // A null key means there is no key and nothing is checked. Otherwise the key must parse as
        // an Int and have at most four characters. For example, "12345" fails on length, an empty
        // string fails on parsing, and "40" passes.
        if (bu != null && (bu.toIntOrNull() == null || bu.length > 4)) {
            bookingError(
                out, b, ref,
                "DATEV_BU",
                "Der BU-Schlüssel \"$bu\" ist ungültig.",
                "BU-Schlüssel sind Zahlen mit bis zu 4 Stellen.",
                "Korrigieren Sie den Steuerschlüssel des Steuercodes.",
            )
        }

        // Field 1 (Belegfeld 1).
        val f1 = b.documentField1
        if (f1 != null) {
            // The length is measured in UTF-16 chars. The limit is inclusive, so exactly 36
            // characters passes.
            if (f1.length > MAX_BELEGFELD1) {
                bookingError(
                    out, b, ref,
                    "DATEV_BELEGFELD1_LENGTH",
                    "Belegfeld 1 ist länger als $MAX_BELEGFELD1 Zeichen.",
                    "DATEV akzeptiert höchstens $MAX_BELEGFELD1 Zeichen.",
                    "Kürzen Sie die Belegnummer.",
                )
            }
            // isLetterOrDigit accepts letters and digits from any script, not only ASCII. Anything
            // else must appear in BELEGFELD_EXTRA, or the booking gets a warning rather than an
            // error.
            if (f1.any { !it.isLetterOrDigit() && it !in BELEGFELD_EXTRA }) {
                bookingWarning(
                    out, b, ref,
                    "DATEV_BELEGFELD1_CHARS",
                    "Belegfeld 1 enthält Zeichen, die DATEV nicht akzeptiert.",
                    "Erlaubt sind Buchstaben, Ziffern und die Zeichen ${BELEGFELD_EXTRA}.",
                    "Ändern Sie die Belegnummer.",
                )
            }
        }

        // Text + charset.
        val text = b.postingText
        // A null posting text is skipped here and is also dropped from the charset check below.
        if (text != null && text.length > MAX_BUCHUNGSTEXT) {
            bookingError(
                out, b, ref,
                "DATEV_TEXT_LENGTH",
                "Der Buchungstext ist länger als $MAX_BUCHUNGSTEXT Zeichen.",
                "DATEV akzeptiert höchstens $MAX_BUCHUNGSTEXT Zeichen.",
                "Kürzen Sie den Buchungstext.",
            )
        }
        // This gathers the characters that Cp1252.unencodable reports for the text, field 1 and
        // field 2, ignoring any field that is null. toSet removes duplicates, so each offending
        // character appears once in the message. The result is one warning per booking, however
        // many fields are affected.
        val bad = listOfNotNull(text, f1, b.documentField2)
            .flatMap { Cp1252.unencodable(it) }
            .toSet()
        if (bad.isNotEmpty()) {
            bookingWarning(
                out, b, ref,
                "DATEV_CHARSET",
                "Der Text enthält Zeichen außerhalb des Windows-Zeichensatzes (${bad.joinToString("")}).",
                "DATEV-Dateien werden in Windows-1252 geschrieben; andere Zeichen erscheinen als \"?\".",
                "Ersetzen Sie die Zeichen im Buchungstext.",
            )
        }
    }

    /**
     * The account is classified by its digit count relative to the header's ledger account length.
     * Each account gives at most one format, length or range issue. A person account can still get
     * a second issue for missing master data.
     */
    private fun checkAccount(
        number: String,
        label: String,
        accountLength: Int,
        ctx: DatevValidationContext,
        b: DatevBooking,
        out: MutableList<DatevIssue>,
    ) {
        // isBlank is needed because all returns true on an empty string. The early return keeps
        // non-numeric input away from the conversion to Long and from the checks below.
        if (number.isBlank() || !number.all { ch -> ch.isDigit() }) {
            accountError(
                out, b,
                "DATEV_ACCOUNT_FORMAT",
                "$label \"$number\" ist keine gültige Kontonummer.",
                "DATEV erwartet rein numerische Konten.",
                "Prüfen Sie die Kontonummer im Kontenplan.",
            )
            return
        }
        val n = number.toLong()
        // Person accounts (debtors/creditors) have one digit more than the ledger account length.
        val isPerson = number.length == accountLength + 1
        // The person branch must come first, because a length of accountLength + 1 would also
        // match the longer-than branch. For example, with a length of 4, "10001" is a person
        // account, "123456" is too long, and both "1200" and "12" go to the ledger lookup.
        when {
            isPerson -> {
                // The 10000–99999 range is only enforced when the ledger account length is 4. For
                // other lengths, person accounts are checked only against the person set.
                if (n !in 10_000..99_999 && accountLength == 4) {
                    accountError(
                        out, b,
                        "DATEV_PERSON_RANGE",
                        "Personenkonto $number liegt nicht im Bereich 10000-99999.",
                        "Debitoren belegen 10000-69999, Kreditoren 70000-99999.",
                        "Vergeben Sie eine Kundennummer/Lieferantennummer im gültigen Bereich.",
                    )
                }
                // A null set disables the master-data check, while an empty set flags every person
                // account.
                val persons = ctx.personAccounts
                if (persons != null && number !in persons) {
                    accountError(
                        out, b,
                        "DATEV_PERSON_MISSING",
                        "Personenkonto $number fehlt in den Stammdaten.",
                        "Ohne Stammdatensatz legt DATEV das Konto beim Import nicht an.",
                        "Aktivieren Sie den Export der Debitoren/Kreditoren-Stammdaten.",
                    )
                }
            }
            number.length > accountLength -> {
                accountError(
                    out, b,
                    "DATEV_ACCOUNT_LENGTH",
                    "$label $number hat mehr Stellen als die Sachkontenlänge $accountLength.",
                    "Sachkonten müssen die im Kopf angegebene Länge haben.",
                    "Prüfen Sie den Kontenplan.",
                )
            }
            else -> {
                // As with person accounts, a null set skips this lookup, while an empty set
                // reports every ledger account as unknown.
                val known = ctx.knownAccounts
                if (known != null && number !in known) {
                    accountError(
                        out, b,
                        "DATEV_ACCOUNT_UNKNOWN",
                        "$label $number existiert im Kontenplan nicht.",
                        "Das Konto ist in der Chart of Accounts des Mandanten nicht angelegt.",
                        "Legen Sie das Konto an oder buchen Sie um.",
                    )
                }
            }
        }
    }

    // --- issue builders --------------------------------------------------------

    private fun error(code: String, what: String, why: String, action: String) =
        DatevIssue(code, DatevIssueSeverity.ERROR, what, why, action)

    /**
     * Apart from error, this is the only builder that creates an issue without a booking.
     */
    private fun warning(code: String, what: String, why: String, action: String) =
        DatevIssue(code, DatevIssueSeverity.WARNING, what, why, action)

    /**
     * This attaches the booking's journal entry id and the caller-supplied reference. The Boolean
     * returned by add is ignored by every caller.
     */
    private fun bookingError(
        out: MutableList<DatevIssue>, b: DatevBooking, ref: String?, code: String, what: String, why: String, action: String,
    ) = out.add(
        DatevIssue(code, DatevIssueSeverity.ERROR, what, why, action, b.journalEntryId, ref)
    )

    private fun bookingWarning(
        out: MutableList<DatevIssue>, b: DatevBooking, ref: String?, code: String, what: String, why: String, action: String,
    ) = out.add(
        DatevIssue(code, DatevIssueSeverity.WARNING, what, why, action, b.journalEntryId, ref)
    )

    /**
     * Unlike bookingError, this reads the reference directly from the booking, because
     * checkAccount does not receive one.
     */
    private fun accountError(
        out: MutableList<DatevIssue>, b: DatevBooking, code: String, what: String, why: String, action: String,
    ) = out.add(
        DatevIssue(code, DatevIssueSeverity.ERROR, what, why, action, b.journalEntryId, b.sourceReference)
    )
}
