/*
 * Builds dunning documents for overdue invoices of the company that is currently open. Levels are
 * stored per company and read through levels(). proposeDunningRun pairs each overdue invoice that
 * still has an open amount with the highest level whose day threshold is reached, and
 * createDunningDraft turns one invoice and one chosen level into an unnumbered draft document.
 * Every method reads the database and company id from the session when it is called, so a company
 * must be open first. Without stored levels, as before seedDefaultLevels has run, every suggested
 * level is null.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.Dunning_level_config
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.LocalDate

/**
 * Mahnwesen: jede Mahnung ist ein EINZELNER Entwurf, den der Nutzer ausdrücklich anstößt. Welche
 * Stufe passt, schlägt der Vorschlag anhand der Überfälligkeitstage vor; wählen muss der Mensch.
 */
class DunningUseCase(private val session: CompanySession, private val clock: AppClock = SystemAppClock) {

    /**
     * Resolved on every call rather than cached, so each method uses whichever database the
     * session holds at that moment.
     */
    private fun db() = session.requireDb()

    /** Legt die vier Standardstufen an, aber nur, wenn noch keine gespeichert ist. */
    fun seedDefaultLevels() {
        val db = db()
        val companyId = session.requireCompanyId()
        // Any existing row for the company, even a single edited level, skips seeding entirely, so
        // repeated calls never duplicate or overwrite levels.
        if (db.salesQueries.selectDunningLevelConfigsByCompany(companyId).executeAsList().isNotEmpty()) return
        // Each entry is a level number, a name and a pair of fee and days after due; levels 1 and
        // 2 carry no fee, levels 3 and 4 carry 5 and 10.
        listOf(
            Triple(1, "Zahlungserinnerung", Money.zero() to 7L),
            Triple(2, "Mahnung 1", Money.zero() to 14L),
            Triple(3, "Mahnung 2", Money.of(Decimal.fromInt(5)) to 28L),
            Triple(4, "Letzte Mahnung", Money.of(Decimal.fromInt(10)) to 42L),
        ).forEach { (level, name, rest) ->
            val (fee, days) = rest
            // Fee and days go into the positions shown; the two null arguments are left unset when
            // seeding.
            db.salesQueries.insertDunningLevelConfig(
                IdGenerator.newId(), companyId, level.toLong(), name, fee, null, days, null,
            )
        }
    }

    /**
     * Returned in whatever order the query yields; proposeDunningRun sorts on its own, so other
     * callers that need a fixed order must sort too.
     */
    fun levels(): List<Dunning_level_config> =
        db().salesQueries.selectDunningLevelConfigsByCompany(session.requireCompanyId()).executeAsList()

    /**
     * All checks run before any write, so a failed Outcome means the stored level is unchanged;
     * the level number and interest_percent are kept as they are.
     */
    fun updateLevel(level: Dunning_level_config, name: String, fee: Money, daysAfterDue: Long): Outcome<Unit> {
        if (name.isBlank()) {
            return Outcome.failure(
                AppError("Die Mahnstufe braucht einen Namen.", "Das Feld ist leer.", "Einen Namen eingeben.", false),
            )
        }
        // Zero fee and zero days are allowed and only negatives are rejected: daysAfterDue = -1
        // fails, while 0 makes the level apply from the due date on.
        if (fee.isNegative || daysAfterDue < 0) {
            return Outcome.failure(
                AppError("Gebühr und Tage dürfen nicht negativ sein.", "${level.name}: ungültiger Wert.", "Werte korrigieren.", false),
            )
        }
        // The name is stored trimmed, so "  Mahnung 1 " is saved as "Mahnung 1"; the row is
        // addressed by the passed level's id.
        db().salesQueries.updateDunningLevelConfig(name.trim(), fee, level.interest_percent, daysAfterDue, level.id)
        return Outcome.success(Unit)
    }

    /**
     * Schlägt Mahnungen für alle überfälligen Rechnungen mit offenem Betrag vor, jeweils mit der
     * höchsten Stufe, deren Frist erreicht ist.
     */
    fun proposeDunningRun(asOf: LocalDate = clock.today()): List<DunningProposal> {
        val db = db()
        // Sorted from the longest period to the shortest so that firstOrNull below yields the
        // highest level reached: with thresholds 7/14/28/42 and 20 overdue days, the order 42, 28,
        // 14, 7 picks the 14-day level.
        val levels = levels().sortedByDescending { it.days_after_due }
        return SalesRepository.overdueForDunning(db, session.requireCompanyId(), asOf)
            .filter { it.outstanding.isPositive }
            .map { invoice ->
                val dueDate = invoice.dueDate ?: asOf
                // A plain difference of epoch days: asOf at day 20030 and a due date at day 20000
                // give 30 days, which reaches the 28-day level.
                val days = asOf.toEpochDays() - dueDate.toEpochDays()
                DunningProposal(
                    invoice = invoice,
                    overdueDays = days,
                    suggestedLevel = levels.firstOrNull { days >= it.days_after_due },
                )
            }
    }

    /** Legt einen Mahnungs-ENTWURF an; er hat noch keine Nummer. */
    fun createDunningDraft(invoiceId: String, level: Dunning_level_config): Outcome<SalesDocument> {
        val db = db()
        // An unknown id fails before any check or write.
        val invoice = SalesRepository.findById(db, invoiceId)
            ?: return Outcome.failure(AppError("Rechnung nicht gefunden.", "Ungültige ID.", "Liste neu laden.", true))
        val open = invoice.outstanding
        // Only finalized documents of a receivable type with a positive outstanding amount
        // qualify; a draft or a fully paid invoice (outstanding 0) is refused without writing
        // anything.
        if (invoice.docType !in RECEIVABLE_TYPES || !invoice.isFinalized || !open.isPositive) {
            return Outcome.failure(
                AppError(
                    "Mahnung nicht möglich.",
                    "${invoice.number ?: "Das Dokument"} hat keinen offenen Betrag.",
                    "Nur offene, finalisierte Rechnungen mahnen.",
                    true,
                ),
            )
        }
        // One timestamp serves createdAt, updatedAt and the insert, so all three match.
        val now = clock.now()
        // Taken from the passed level object as it stands.
        val fee = level.fee_cents
        // Position 1 carries the outstanding amount and position 2 the fee, both at VAT rate zero
        // with no tax amount.
        val lines = buildList {
            add(
                SalesLine(
                    id = IdGenerator.newId(), position = 1,
                    name = "Offener Betrag ${invoice.number.orEmpty()}".trim(),
                    description = "Überfällig seit ${invoice.dueDate?.let { GermanFormat.date(it) } ?: ""}",
                    quantity = Quantity.ONE, unitCode = "C62", unitPrice = UnitPrice.of(open.amount),
                    net = open, vatCategory = null, vatRate = VatRate.ZERO, taxAmount = Money.zero(), gross = open,
                ),
            )
            // A zero fee adds no line: with the default levels, levels 1 and 2 produce a
            // single-line draft and levels 3 and 4 a two-line draft.
            if (!fee.isZero) add(
                SalesLine(
                    id = IdGenerator.newId(), position = 2,
                    name = "Mahngebühr", description = "selbst festgelegt", quantity = Quantity.ONE,
                    unitCode = "C62", unitPrice = UnitPrice.of(fee.amount), net = fee, vatCategory = null,
                    vatRate = VatRate.ZERO, taxAmount = Money.zero(), gross = fee,
                ),
            )
        }
        // Sum of the line grosses: 250.00 open plus a 5.00 fee gives 255.00, which serves as net
        // total, grand total and amount due alike because no tax applies.
        val total = lines.fold(Money.zero()) { acc, l -> acc + l.gross }
        // The draft has no number and no due date of its own and points back via
        // correctsDocumentId.
        val draft = SalesDocument(
            id = IdGenerator.newId(),
            companyId = invoice.companyId,
            docType = NumberSequenceDocType.MAHNUNG,
            status = SalesDocStatus.DRAFT,
            number = null,
            issueDate = clock.today(),
            servicePeriod = null,
            dueDate = null,
            validUntil = null,
            customerId = invoice.customerId,
            currency = invoice.currency,
            exportFormat = invoice.exportFormat,
            pdfTemplate = invoice.pdfTemplate,
            subtotalNet = total,
            taxTotal = Money.zero(),
            grandTotal = total,
            prepaid = Money.zero(),
            duePayable = total,
            paid = Money.zero(),
            correctsDocumentId = invoice.id,
            dunningLevel = level.level.toInt(),
            dunningFee = fee,
            createdAt = now,
            updatedAt = now,
            lines = lines,
        )
        // Only the draft is written; the invoice itself is not touched, so its open amount and
        // status stay as they were.
        SalesRepository.insertDraft(db, draft, now)
        // Returns the draft as built in memory, not a row read back from the database.
        return Outcome.success(draft)
    }

    /**
     * Sets the given document to SENT through the repository, passing manually on unchanged (true
     * by default) together with the current time.
     */
    fun markSent(dunningId: String, manually: Boolean = true) {
        val db = db()
        val now = clock.now()
        SalesRepository.markSent(db, dunningId, SalesDocStatus.SENT, manually, now)
    }
}
