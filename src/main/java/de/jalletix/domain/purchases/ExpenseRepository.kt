/*
 * Records quick expenses for the session's company and posts them to the journal. quickCreate
 * rejects non-positive amounts, then calls create and turns account, rule and other runtime
 * exceptions into failure Outcomes. create splits the gross amount into net and input VAT,
 * resolves the chosen category account to a role or a concrete account id, and builds posting
 * lines for the payment method. It then moves the bank and expense lines onto concrete accounts
 * where needed, posts and finalizes the journal entry, and finally inserts and re-reads the
 * expense row, all inside one runAtomic block.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.Expense
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountResolutionException
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.DocumentReferenceType
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.PostingLine
import de.jalletix.domain.accounting.TaxCodeRegistry
import de.jalletix.domain.accounting.VatLeg
import de.jalletix.domain.accounting.VatSpec
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant

class ExpenseRepository(private val session: CompanySession) {
  /**
   * Both getters query the session on every access instead of caching, so the repository always
   * works against the company the session currently holds.
   */
  private val db get() = session.requireDb()
  private val companyId get() = session.requireCompanyId()

  fun listAll(): List<Expense> = db.purchasesQueries.selectExpensesByCompany(companyId).executeAsList()

  fun byId(id: String): Expense? = db.purchasesQueries.selectExpenseById(id).executeAsOneOrNull()

  /** Was eine Ausgabe fuer den eigentlichen Aufwandsposten bewegt. */
  private class ExpenseTarget(
    /** Rolle des Aufwandspostens; null → das Posting haengt am Konto selbst. */
    val role: AccountRole?,
    /** echte Aufwands-Konto-id, falls es eine gibt. */
    val accountId: String?,
  )

  /**
   * Loest das Formularkonto zur Posting-Quelle auf: Konten mit Rolle werden ueber die Rolle
   * gebucht, Konten ohne Rolle direkt ueber ihre id.
   */
  private fun resolveTarget(accountId: String?, fallback: AccountRole): ExpenseTarget {
    // With no category account chosen, the expense is posted on the fallback role.
    if (accountId == null) return ExpenseTarget(fallback, null)
    // A missing account raises IllegalStateException through error(), which quickCreate reports
    // through its RuntimeException branch.
    val konto = db.accountingQueries.selectAccountById(accountId).executeAsOneOrNull()
      ?: error("Konto $accountId nicht gefunden")
    // Automatikkonten mit eigener Steuerlogik sind fuer normale Ausgaben nicht zulaessig.
    if (de.jalletix.domain.purchases.ExpenseAccountRules.hasOwnTaxLogic(db, companyId, konto)) {
      // quickCreate catches this PurchaseRuleException and passes its why and action on to the
      // AppError.
      throw de.jalletix.domain.purchases.ExpenseAccountRules.refusal(konto)
    }
    // An account without a role is posted directly by its id, and the role stays null.
    val role = konto.role ?: return ExpenseTarget(null, accountId)
    // Das Rolle-Enum wird direkt aufgeloest, damit unbekannte Rollen sichtbar scheitern.
    return ExpenseTarget(AccountRole.valueOf(role), null)
  }

  /**
   * Schnellerfassung fuer Kleinausgaben.
   *
   * Der Nutzer gibt den Bruttobetrag ein und waehlt einen Steuersatz; die Aufteilung in Netto und
   * Vorsteuer uebernimmt das Programm.
   */
  fun quickCreate(
    request: QuickExpenseRequest,
    profile: String,
    now: Instant,
  ): Outcome<Expense> = try {
    // Null- oder Minusbetraege werden abgelehnt.
    if (!request.gross.isPositive) {
      // The check runs before create, so a zero or negative amount never opens a transaction or
      // writes anything.
      Outcome.failure(
        AppError(
          what = "Ausgabe nicht gespeichert.",
          why = "Der Betrag muss größer als 0 sein.",
          action = "Den Bruttobetrag als positiven Betrag eingeben, z. B. 119,00.",
          false,
        ),
      )
    } else {
      Outcome.success(create(request, profile, now))
    }
  } catch (error: AccountResolutionException) {
    // The exception message becomes the why text; a generic text is used when the message is null.
    Outcome.failure(
      AppError(
        what = "Ausgabe nicht gespeichert.",
        why = error.message ?: "Das Konto für die Ausgabe ist nicht eingerichtet.",
        action = "Unter Einstellungen > Kontenrahmen das Konto prüfen und erneut speichern.",
        false,
        details = error.toString(),
      ),
    )
  } catch (error: PurchaseRuleException) {
    Outcome.failure(AppError("Ausgabe nicht gespeichert.", error.why, error.action, false, details = error.toString()))
  } catch (error: RuntimeException) {
    Outcome.failure(
      AppError(
        what = "Ausgabe nicht gespeichert.",
        why = error.message ?: "Unbekannter Fehler.",
        action = "Eingaben prüfen und erneut speichern.",
        false,
        details = error.toString(),
      ),
    )
  }

  /**
   * The calculation, journal posting and expense insert all run inside one
   * TransactionRunner.runAtomic block; any exception propagates out of it to the caller.
   */
  internal fun create(
    request: QuickExpenseRequest,
    profile: String,
    now: Instant,
  ): Expense = TransactionRunner.runAtomic(db) {
    val firma = CompanySettingsRepository.getCompany(db, companyId)
    // Vorsteuer wird nur herausgerechnet, wenn die Firma vorsteuerabzugsberechtigt ist.
    val steuerpflichtig = firma.vat_liable && !firma.kleinunternehmer
    // Net is gross / (1 + factor) at scale 6; for example, if factor() yields 0.19, a gross of
    // 119.00 gives a net of 100.000000.
    val net = if (request.vatRate.percent.isZero || !steuerpflichtig) {
      // Ohne Steuersatz oder Vorsteuerabzug ist der volle Betrag Aufwand.
      request.gross
    } else {
      Money.of(request.gross.amount.divide(Decimal.ONE + request.vatRate.factor(), scale = 6))
    }
    // VAT is taken as the remainder, so net + vat always equals gross exactly, and it is zero
    // whenever net was set to the full gross.
    val vat = request.gross.minus(net)

    val target = resolveTarget(request.categoryAccountId, AccountRole.GENERIC_EXPENSE)
    // For a roleless account, the lines are built on GENERIC_EXPENSE and then rewritten onto
    // target.accountId further down.
    val expenseRole = target.role ?: AccountRole.GENERIC_EXPENSE

    // The id is generated before posting so that the posting lines and the journal source
    // reference point to the expense before its row exists.
    val id = IdGenerator.newId()
    val entryLines = when (request.paymentMethod) {
      PaymentMethod.BANK -> AccountingEngine.expensePaidDirectly(
        expenseId = id,
        expenseRole = expenseRole,
        net = net,
        vat = vat,
        vatRate = request.vatRate,
        gross = request.gross,
      ).map {
        // When a specific payment account is given, only the BANK-role line is moved onto that
        // account id; otherwise it stays on the BANK role.
        if (it.accountRole == AccountRole.BANK && request.paymentAccountId != null) {
          it.copy(accountRole = null, accountId = request.paymentAccountId)
        } else it
      }
      PaymentMethod.CASH -> expensePaidVia(id, expenseRole, net, vat, request.vatRate, request.gross, AccountRole.CASH)
      PaymentMethod.PRIVATE -> expensePaidVia(id, expenseRole, net, vat, request.vatRate, request.gross, AccountRole.PRIVATE_DEPOSIT)
    }
    // Ist ein konkretes Aufwandskonto ohne Rolle gewaehlt, wird die Aufwandszeile direkt auf
    // dieses Konto gebucht.
    val lines = if (target.accountId == null) entryLines else entryLines.map { line ->
      if (line.accountRole == expenseRole && line.vat == null) {
        // Only the expense-role line without a VatSpec is redirected; the VAT line has a null role
        // and keeps its tax spec.
        line.copy(accountId = target.accountId, accountRole = null)
      } else line
    }

    // The description falls back from merchant to description to the expense id.
    val entryId = JournalService.postAndFinalize(
      db,
      companyId = companyId,
      bookingDate = request.date,
      documentDate = request.date,
      description = "Ausgabe ${request.merchant ?: request.description ?: id}",
      lines = lines,
      profile = profile,
      now = now,
      sourceEntityType = "EXPENSE",
      sourceEntityId = id,
    )
    // The row is inserted after posting so that journal_entry_id can hold the finalized entry's
    // id.
    db.purchasesQueries.insertExpense(
      id = id,
      company_id = companyId,
      date = request.date,
      merchant = request.merchant,
      description = request.description,
      gross = request.gross,
      vat = vat,
      net = net,
      vat_rate = request.vatRate,
      payment_method = request.paymentMethod.name,
      payment_account_id = request.paymentAccountId,
      category_account_id = request.categoryAccountId,
      document_id = request.documentId,
      journal_entry_id = entryId,
      notes = request.notes,
      created_at = now,
      updated_at = now,
    )
    // The row is read back to return it as stored; executeAsOne throws if it is absent.
    db.purchasesQueries.selectExpenseById(id).executeAsOne()
  }

  /**
   * Builds a balanced entry: a debit of net on the expense role, an optional VAT debit, and a
   * credit of gross on creditRole, e.g. 100 + 19 debited against 119 credited.
   */
  private fun expensePaidVia(
    expenseId: String,
    expenseRole: AccountRole,
    net: Money,
    vat: Money,
    vatRate: VatRate,
    gross: Money,
    creditRole: AccountRole,
  ): List<PostingLine> = buildList {
    add(
      PostingLine(
        expenseRole, debit = net, credit = Money.zero(net.currency),
        documentReferenceType = DocumentReferenceType.EXPENSE, documentReferenceId = expenseId,
      ),
    )
    // The VAT line is left out when vat is zero, as happens for a zero rate or for a company
    // without input tax deduction.
    if (!vat.isZero) {
      add(
        PostingLine(
          null, debit = vat, credit = Money.zero(vat.currency),
          documentReferenceType = DocumentReferenceType.EXPENSE, documentReferenceId = expenseId,
          vat = VatSpec(VatLeg.TAX, vatRate, TaxCodeRegistry.STANDARD_INPUT_CODES),
        ),
      )
    }
    add(
      PostingLine(
        creditRole, debit = Money.zero(gross.currency), credit = gross,
        documentReferenceType = DocumentReferenceType.EXPENSE, documentReferenceId = expenseId,
      ),
    )
  }
}
