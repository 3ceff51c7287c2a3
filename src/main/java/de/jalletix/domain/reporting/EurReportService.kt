package de.jalletix.domain.reporting

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.tax.DateRange
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.TaxSettingsRepository
import de.jalletix.domain.tax.UstvaInterval
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.plus

/**
 * Builds the cash-basis profit report (EÜR / Anlage EÜR) from the cash-basis ledger.
 *
 * Classification:
 *  - revenue account lines → income rows by Anlage EÜR field; expense account
 *    lines → expense rows by EÜR category.
 *  - open-item legs of money bookings *without* a document link →
 *    "Zahlung ohne Beleg" income or expense.
 *  - VAT accounts: collected VAT, paid input VAT, VAT paid to or refunded by
 *    the tax office; equity accounts are excluded.
 *  - non-deductible expenses are kept as a memo row.
 */
public object EurReportService {

  public const val VAT_RECEIVED_KEY: String = "UST_VEREINNAHMT"
  public const val VAT_REFUNDED_KEY: String = "UST_ERSTATTET"
  public const val VAT_INPUT_KEY: String = "VST_GEZAHLT"
  public const val VAT_PAID_KEY: String = "UST_AN_FA"

  public fun report(db: JalleTixDatabase, companyId: String, range: DateRange): EurReport =
    fromItems(range, items(db, companyId, range))

  /**
   * Only a single memo row is kept.
   */
  public fun fromItems(range: DateRange, items: List<EurItem>): EurReport =
    EurReport(
      range = range,
      income = rows(items, EurSide.INCOME),
      expenses = rows(items, EurSide.EXPENSE),
      nonDeductible = rows(items, EurSide.MEMO).firstOrNull(),
    )

  public fun items(db: JalleTixDatabase, companyId: String, range: DateRange): List<EurItem> {
    // This throws if the company does not exist. Missing settings pass null to
    // UstvaInterval.parse.
    val kleinunternehmer = db.companyQueries.selectCompanyById(companyId).executeAsOne().kleinunternehmer
    val useDfv = TaxSettingsRepository.load(db, companyId).dauerfristverlaengerung
    val settings = db.companyQueries.selectCompanySettings(companyId).executeAsOneOrNull()
    val ustvaInterval = UstvaInterval.parse(settings?.ustva_interval)
    // Load ten days on either side so that payments around the year end are
    // seen by the cash-basis allocation.
    val loadRange = DateRange(
      from = range.from.plus(DatePeriod(days = -10)),
      to = range.to.plus(DatePeriod(days = 10)),
    )
    val ledger = CashBasisLedger.load(db, companyId, loadRange)

    val items = mutableListOf<EurItem>()

    fun add(
      line: CbLine,
      signed: Long,
      date: LocalDate,
      entryRef: (Long) -> ReportEntryRef,
      isMoneyLine: Boolean,
      fromDocument: Boolean,
    ) {
      val c = classify(
        line = line,
        signed = signed,
        isMoneyLine = isMoneyLine,
        fromDocument = fromDocument,
        kleinunternehmer = kleinunternehmer,
      ) ?: return
      // Zero amounts are dropped so that they produce no empty references.
      if (c.cents == 0L) return
      items += EurItem(
        side = c.side,
        key = c.key,
        label = c.label,
        kz = c.kz,
        date = date,
        ref = entryRef(c.cents),
      )
    }

    for (entry in ledger.entriesInRange) {
      val head = entry.head
      when (entry.kind) {
        CbEntryKind.MONEY -> for (l in entry.lines) {
          // Money legs and lines tied to a document side are left out.
          if (l.isMoney || l.documentSide != null) continue
          if (l.isOpenItemLeg) {
            // Open-item leg without a document: a vertical booking treated as
            // "Zahlung ohne Beleg". Only the open-item leg counts; the money
            // leg itself is skipped above.
            val receivable = l.accountRole == "RECEIVABLES"
            // Receivable legs are negated and other legs keep their sign, so incoming and outgoing
            // payments both come out positive on their own side.
            val cents = if (receivable) -l.signedCents else +l.signedCents
            val (side, key, label) = if (receivable) {
              Triple(EurSide.INCOME, UNASSIGNED_IN, "Zahlungseingänge ohne Rechnungsbezug")
            } else {
              Triple(EurSide.EXPENSE, UNASSIGNED_OUT, "Zahlungsausgänge ohne Rechnungsbezug")
            }
            val kz = if (side == EurSide.INCOME) "112" else "183"
            if (cents != 0L) {
              items += EurItem(side, key, label, kz, entry.date, entryRef(entry, head, l)(cents))
            }
          } else {
            add(l, l.signedCents, vatPaymentDate(entry, l, useDfv, ustvaInterval), entryRef(entry, head, l), isMoneyLine = true, fromDocument = false)
          }
        }
        CbEntryKind.DOCUMENT -> for (l in entry.lines) {
          // Deferred lines are skipped here because the recognition pass below counts them; adding
          // them here as well would count them twice.
          if (l.isOpenItemLeg || isDeferred(l)) continue // open-item legs skipped; deferred lines are recognised below
          add(l, l.signedCents, entry.date, entryRef(entry, head, l), isMoneyLine = false, fromDocument = true)
        }
        CbEntryKind.DIRECT -> for (l in entry.lines) {
          add(l, l.signedCents, entry.date, entryRef(entry, head, l), isMoneyLine = false, fromDocument = false)
        }
      }
    }

    // Deferred lines are recognised through the ledger's recognition events.
    for (r in ledger.recognitions(::isDeferred)) {
      // Only payment events are redated around the year end. Other recognition events keep their
      // own date.
      val moneyDate = if (r.eventIsPayment) recurringPaymentDate(r) else r.date
      val party = r.group.party ?: r.line.partyName
      add(
        r.line,
        r.cents,
        moneyDate,
        { cents ->
          makeRef(
            r.eventEntryId,
            r.date,
            r.eventDescription,
            r.eventReference ?: r.group.number,
            party,
            cents,
          )
        },
        isMoneyLine = true,
        fromDocument = true,
      )
    }

    // Dates are filtered only here, after year-end redating, so a payment loaded from the ten-day
    // margin can land inside the range and an in-range payment can be moved out.
    return items.filter { range.contains(it.date) }
  }

  private data class Classified(
    val side: EurSide,
    val key: String,
    val label: String,
    val kz: String?,
    val cents: Long,
  )

  /** Line that belongs to a deferred item, for the recognition pass. */
  internal fun isDeferred(l: CbLine): Boolean =
    !l.isOpenItemLeg && !l.isMoney && when (l.accountType) {
      "EXPENSE" -> l.euerCategory != "GWG" && l.euerCategory != "ABSCHREIBUNGEN"
      else -> true
    }

  /**
   * Cash-basis date of a VAT payment to the tax office. A payment in the first
   * ten days of January for a prior-year period due in that window is dated to
   * 31 December of the previous year. Without a known period the payment keeps
   * its own date only with a Dauerfristverlängerung and a non-monthly interval.
   */
  private fun vatPaymentDate(
    entry: CbEntry,
    line: CbLine,
    useDfv: Boolean,
    interval: UstvaInterval,
  ): LocalDate {
    val payment = entry.date
    // Lines with a tax code, other categories, refunds and zero amounts, and anything outside 1 to
    // 10 January keep their booking date.
    if (
      line.taxCode != null ||
      line.euerCategory != "UMSATZSTEUER" ||
      line.signedCents <= 0L ||
      payment.month != Month.JANUARY ||
      payment.day > 10
    ) {
      return payment
    }
    val yearEnd = LocalDate(payment.year - 1, 12, 31)
    val period = entry.head.sourceId
      ?.takeIf { entry.head.sourceType == "TAX_PERIOD" }
      ?.let(::parsePeriod)
    if (period == null) return if (useDfv && interval != UstvaInterval.MONTHLY) payment else yearEnd
    val due = period.statutoryDueDate(useDfv)
    // For example, if a period of the previous year is due on 10 January and the payment is made
    // on 5 January, it is dated 31 December. If that period's due date is later in January, the
    // payment keeps its own date.
    return if (
      period.year == payment.year - 1 &&
      due.year == payment.year &&
      due.day <= 10 &&
      due.month == Month.JANUARY
    ) yearEnd else payment
  }

  /**
   * The id must look like "TYPE-year-number". A short id, an unknown type or a non-numeric part
   * gives null.
   */
  public fun parsePeriod(id: String): TaxPeriodKey? = runCatching {
    val parts = id.split('-')
    TaxPeriodKey(TaxPeriodType.valueOf(parts[0]), parts[1].toInt(), parts[2].toInt())
  }.getOrNull()

  /** A recurring item paid around the year end in a different year than its
   * due date is dated into the due date's year. */
  private fun recurringPaymentDate(r: CbRecognition): LocalDate {
    val due = r.group.dueDate
    return if (
      !r.group.recurring ||
      due == null ||
      due.year == r.date.year ||
      !inYearEndWindow(r.date) ||
      !inYearEndWindow(due)
    ) {
      r.date
    } else if (due.year < r.date.year) {
      // For example, if the item is due on 30 December and paid on 3 January, it is dated 31
      // December. If it is due on 3 January and paid on 28 December, it is dated 1 January.
      LocalDate(due.year, 12, 31)
    } else {
      LocalDate(due.year, 1, 1)
    }
  }

  /**
   * The window runs from 22 December to 10 January inclusive, and both the payment date and the
   * due date must fall inside it.
   */
  private fun inYearEndWindow(date: LocalDate): Boolean =
    (date.month == Month.DECEMBER && date.day >= 22) ||
      (date.month == Month.JANUARY && date.day <= 10)

  private fun rows(items: List<EurItem>, side: EurSide): List<ReportRow> {
    val sideItems = items.filter { it.side == side }
    val rows = sideItems.groupBy { it.key }.map { (key, group) ->
      val entries = group
        .groupBy { it.ref.entryId }
        .mapValues { (_, refs) -> refs.drop(1).fold(refs.first().ref) { a, b -> a.copy(cents = a.cents + b.cents) } }
        .values
        .filter { it.cents != 0L }
        .sortedWith(compareBy({ it.bookingDate }, { it.entryId }))
      // The count is the number of distinct entries whose net amount is not zero, not the number
      // of items.
      ReportRow(key, group.first().label, group.sumOf(EurItem::cents), entries.size, entries, group.first().kz)
    }
      .filter { it.cents != 0L }
      .sortedWith(compareBy({ AnlageEur.rank(it.kz) }, { -it.cents }, { it.label }))
    return rows
  }

  private fun classify(
    line: CbLine,
    signed: Long,
    isMoneyLine: Boolean,
    fromDocument: Boolean,
    kleinunternehmer: Boolean,
  ): Classified? {
    return when {
      // Equity accounts are not business receipts or outlays.
      line.accountType == "EQUITY" -> null
      line.isVatAccount -> {
        when {
          line.taxKind == "UST" ->
            Classified(EurSide.INCOME, VAT_RECEIVED_KEY, AnlageEur.incomeLabels.getValue("140"), "140", -signed)
          line.taxKind == "VST" ->
            Classified(EurSide.EXPENSE, VAT_INPUT_KEY, "Gezahlte Vorsteuerbeträge", "185", signed)
          // Vertical bookings can record paid input VAT directly on the VAT
          // account. It is still Vorsteuer, not an ordinary expense.
          line.taxCode == null && isMoneyLine && !fromDocument &&
            line.euerCategory == "VORSTEUER" ->
            Classified(EurSide.EXPENSE, VAT_INPUT_KEY, "Gezahlte Vorsteuerbeträge", "185", signed)
          // Money lines on the VAT account without a tax code are payments to
          // or refunds from the tax office.
          line.taxCode == null && isMoneyLine && !fromDocument && signed >= 0L ->
            Classified(EurSide.EXPENSE, VAT_PAID_KEY, "An das Finanzamt gezahlte Umsatzsteuer", "186", signed)
          line.taxCode == null && isMoneyLine && !fromDocument ->
            Classified(EurSide.INCOME, VAT_REFUNDED_KEY, AnlageEur.incomeLabels.getValue("141"), "141", -signed)
          else -> null // unmapped VAT line
        }
      }
      line.accountType == "REVENUE" -> {
        val kz = incomeKz(line, kleinunternehmer)
        Classified(EurSide.INCOME, "KZ$kz", AnlageEur.incomeLabels.getValue(kz), kz, -signed)
      }
      line.accountType == "EXPENSE" -> {
        if (line.euerCategory == "NICHT_ABZUGSFAEHIG") {
          // All non-deductible lines share one key, so they form at most one memo row.
          Classified(EurSide.MEMO, "NICHT_ABZUGSFAEHIG", ReportLabels.expenseCategoryLabel("NICHT_ABZUGSFAEHIG"), null, signed)
        } else {
          val key = ReportLabels.expenseCategoryKey(line.euerCategory)
          // Categories without a mapped field fall back to field 183.
          Classified(EurSide.EXPENSE, key, ReportLabels.expenseCategoryLabel(key), AnlageEur.expenseKz[key] ?: "183", signed)
        }
      }
      else -> null
    }
  }

  private fun incomeKz(line: CbLine, kleinunternehmer: Boolean): String {
    // Unentgeltliche Wertabgaben are recognised by their account name.
    val unent = line.accountName.startsWith("Unentgeltliche Wertabgabe") ||
      line.accountName.startsWith("Verwendung von Gegenst")
    // Order matters here. The vehicle role wins over the account name, and the Kleinunternehmer
    // status wins over any tax code.
    return when {
      line.accountRole == "PRIVATE_USE_VEHICLE_19" -> "106"
      unent -> "108"
      kleinunternehmer || line.taxCode == "KLEINUNTERNEHMER" -> "111"
      line.taxKind == "UST" || line.taxCode == "PV_NULLSTEUERSATZ" -> "112"
      line.taxCode == null && line.euerCategory == "SONSTIGE_ERTRAEGE" -> "103"
      line.taxCode == null -> "112"
      else -> "103"
    }
  }


  private fun makeRef(
    entryId: String,
    date: LocalDate,
    description: String?,
    reference: String?,
    party: String?,
    cents: Long,
  ): ReportEntryRef =
    ReportEntryRef(
      entryId = entryId,
      bookingDate = date,
      description = description.orEmpty(),
      reference = reference,
      party = party,
      cents = cents,
    )

  private fun entryRef(entry: CbEntry, head: CbLine, line: CbLine): (Long) -> ReportEntryRef =
    { cents -> makeRef(entry.id, entry.date, head.description, head.reference, line.partyName, cents) }

  /** Report keys for money bookings on open-item accounts without a document. */
  public const val UNASSIGNED_IN: String = "ZAHLUNG_OHNE_BELEG_EIN"
  public const val UNASSIGNED_OUT: String = "ZAHLUNG_OHNE_BELEG_AUS"

}

/** Liefert den `YYYY-MM`-Monatsschlüssel eines Datums. */
fun monthKeyOf(date: LocalDate): String =
    "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}"

/** Alle `YYYY-MM`-Schlüssel, die einen [DateRange] abdecken (monatsweise). */
fun monthKeysIn(range: DateRange): List<String> {
    val keys = mutableListOf<String>()
    // Starting on the 1st keeps plus(months = 1) from clamping a late day such as the 31st, and
    // the partial first month is still counted.
    var cursor = LocalDate(range.from.year, range.from.month, 1)
    // The month of range.to is included: 2024-01-15..2024-03-02 gives 2024-01, 2024-02, 2024-03.
    // The list is empty if range.to lies before the 1st of the start month.
    while (cursor <= range.to) {
        keys += monthKeyOf(cursor)
        cursor = cursor.plus(DatePeriod(months = 1))
    }
    return keys
}

/** Jahr eines `YYYY-MM`-Schlüssels. */
fun monthKeyYear(key: String): Int = key.substring(0, 4).toInt()

/** Monat eines `YYYY-MM`-Schlüssels. */
fun monthKeyMonth(key: String): Int = key.substring(5, 7).toInt()

/**
 * Gruppiert Zeilen nach [keyOf]/[labelOf] (Anzeige-Label pro Gruppe) und summiert. Zwischen-Splits
 * derselben Buchung (dieselbe [PlLine.entryId]-Zeile mehrfach) werden zu EINER Quell-Buchung
 * zusammengefasst, sodass „n Buchungen" der Anzahl **Belege** entspricht, nicht der Zerlegungen.
 */
inline fun groupRows(
    lines: List<PlLine>,
    keyOf: (PlLine) -> String,
    labelOf: (PlLine) -> String,
    centsOf: (PlLine) -> Long,
): List<ReportRow> =
    lines
        .groupBy(keyOf)
        .map { (key, group) ->
            // Je Buchung: erste Zeile als Repräsentant, Beträge der Zerlegungen summiert.
            val byEntry = group.groupBy { it.entryId }.map { (_, rows) -> rows.first().toRef(rows.sumOf { centsOf(it) }) }
            // cents sums every split line, while entryCount counts distinct entries only.
            ReportRow(
                key = key,
                label = labelOf(group.first()),
                cents = group.sumOf(centsOf),
                count = byEntry.size,
                // Buchungen chronologisch (älteste zuerst) — Fundstellen-Liste fürs Aufklappen.
                entries = byEntry.sortedWith(compareBy(ReportEntryRef::bookingDate, ReportEntryRef::entryId)),
            )
        }.sortedWith(compareByDescending<ReportRow> { it.cents }.thenBy { it.label })
