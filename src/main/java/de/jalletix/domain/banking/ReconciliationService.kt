/*
 * Settles a bank transaction against sales documents, credit notes, incoming invoices, expenses,
 * receipts or direct postings, and undoes those settlements. confirmMatch works inside one
 * runAtomic block: it checks the transaction and the requested amounts, then drains a queue of
 * allocation specs through apply, which sends each spec type to its own branch. The branches post
 * journals, update open items and payment rows, and insert one reconciliation allocation each.
 * Overpayment handling appends follow-up specs to the same queue, so one call can create more
 * allocations than were requested. unmatch reverses the journals of active allocations and calls
 * reopen to restore the target documents, while ignore and unignore only change the status. Rule
 * failures throw MatchAbort through abort, and the public methods turn them into Outcome failures
 * whose details (OVERPAYMENT:, VAT_NEEDED:) let the caller offer the matching choice.
 */
package de.jalletix.domain.banking

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.Bank_transaction
import de.jalletix.data.Reconciliation_allocation
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.DocumentReferenceType
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.accounting.OverpaymentHandling
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.domain.accounting.PostingLine
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.PaymentMethod
import de.jalletix.domain.purchases.QuickExpenseRequest
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.sales.RECEIVABLE_TYPES
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.sales.SalesRuleException
import de.jalletix.domain.sales.SalesSettlement
import de.jalletix.domain.sales.titleWord
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant

/** Details-Prefix der OVERPAYMENT-Justierung. */
const val OVERPAYMENT_DETAILS_PREFIX = "OVERPAYMENT:"

/** Details-Prefix der VAT_NEEDED-Justierung. */
const val VAT_NEEDED_DETAILS_PREFIX = "VAT_NEEDED:"

private const val CREDIT_ITEM_NOTE = "OPEN_ITEM:"

/**
 * Bank-Abgleich: ordnet einen Bankumsatz Rechnungen, Gutschriften,
 * Eingangsrechnungen, Ausgaben, Belegen, Privatbuchungen, Gebühren,
 * USt-Zahlungen oder Differenzbuchungen zu.
 *
 * Jede Zuordnung läuft atomar und wird im Audit-Log festgehalten.
 */
class ReconciliationService(
    private val session: CompanySession,
    private val expenses: ExpenseRepository,
    private val receipts: ReceiptsRepository,
    private val clock: AppClock = SystemAppClock,
) {
    /**
     * Both are getters, so each access asks the session again instead of keeping a value from
     * construction time.
     */
    private val db get() = session.requireDb()
    private val companyId get() = session.requireCompanyId()

    /**
     * Atomare Zuordnung. Bei Überzahlung ohne [overpayment]-Entscheidung:
     * Fehler mit Details "OVERPAYMENT:" + Differenzbetrag, damit die UI genau
     * diese Auswahl anbieten kann.
     * Fehlt beim Beleg-Match der USt-Satz: Details "VAT_NEEDED:" + Beleg-ID;
     * die UI fragt die USt ab, danach wird erneut gematcht.
     */
    fun confirmMatch(
        transactionId: String,
        specs: List<AllocationSpec>,
        overpayment: OverpaymentChoice? = null,
        profile: String = "local",
    ): Outcome<MatchResult> {
        // Read once, so that the transaction runner and the block below work on the same database
        // object.
        val db = db
        // Captured once, so every allocation, payment row, journal and audit entry written by this
        // match carries the same timestamp.
        val now = clock.now()
        return try {
            // All checks, the queue loop, the status update and the audit entry run inside this
            // single runAtomic block; a MatchAbort thrown anywhere inside leaves it and is caught
            // below.
            Outcome.success(TransactionRunner.runAtomic(db) {
                val q = db.bankingQueries
                // A transaction that no longer exists aborts before any other check is made.
                val tx = q.selectBankTransactionById(transactionId).executeAsOneOrNull()
                    ?: abort("Umsatz nicht gefunden.", "Der Umsatz existiert nicht mehr.", "Liste neu laden.")
                // Transactions that ignore() set to IGNORED cannot be matched until unignore()
                // sets them back to UNMATCHED.
                if (tx.status == "IGNORED") {
                    abort(
                        "Umsatz ist ignoriert.", "Ignorierte Umsätze werden nicht zugeordnet.",
                        "Zuerst \"Ignorieren\" aufheben.",
                    )
                }
                // An empty spec list is rejected before the bank account is loaded or any amount
                // is computed.
                if (specs.isEmpty())
                    abort("Keine Zuordnung gewählt.", "Es wurde nichts zum Zuordnen ausgewählt.", "Einen Vorschlag wählen oder \"Manuell suchen\".")
                // executeAsOne requires the linked bank account row to exist; its
                // ledger_account_id later replaces the BANK role in postings.
                val account = q.selectBankAccountById(tx.bank_account_id).executeAsOne()
                // The stored amount is signed and only its sign gives the direction: -120.00 is
                // outgoing with txAbs 120.00, and +120.00 is incoming with the same txAbs.
                val incoming = tx.amount_cents.isPositive
                val txAbs = tx.amount_cents.abs()
                // Sum of the allocations already stored for this transaction. remaining is what is
                // still free, e.g. a 500.00 transaction with 200.00 allocated leaves 300.00.
                val allocated = MoneyOf(q.selectAllocationsSumByTransaction(transactionId).executeAsOne())
                val remaining = txAbs - allocated
                // Sum of the requested amounts only. With remaining 300.00, specs of 100.00 and
                // 250.00 total 350.00 and abort below.
                val total = specs.fold(Money.zero()) { acc, s -> acc + s.amount }
                // Each spec must be strictly positive. A zero or negative part would otherwise
                // lower the total and let another part exceed the free amount.
                if (specs.any { !it.amount.isPositive })
                    abort("Ungültiger Betrag.", "Jeder Teilbetrag muss größer als 0 sein.", "Beträge korrigieren.")
                // Follow-up specs queued for an overpayment are split off a requested amount and
                // do not add to it: a 120.00 spec on an invoice with 100.00 outstanding becomes a
                // 100.00 payment plus a 20.00 credit or difference.
                if (total > remaining)
                    abort(
                        "Betrag zu hoch.",
                        "Die Zuordnungen (${GermanFormat.money(total)}) übersteigen den offenen Umsatzbetrag (${GermanFormat.money(remaining)}).",
                        "Teilbeträge so anpassen, dass die Summe den Umsatz nicht übersteigt.",
                    )

                // Ctx carries the database, transaction row, ledger account, direction, timestamp
                // and profile, so the branches need no further lookups for them.
                val c = Ctx(db, tx, account.ledger_account_id, incoming, now, profile)
                // An ArrayDeque, so the branches can add follow-up specs with addLast; these run
                // in the same loop after the specs the caller passed.
                val queue = ArrayDeque(specs)
                val allocationIds = mutableListOf<String>()
                val entryIds = mutableListOf<String>()
                val kinds = mutableListOf<String>()
                while (queue.isNotEmpty()) {
                    val spec = queue.removeFirst()
                    // The direction is checked for each spec taken from the queue, follow-up specs
                    // included.
                    checkDirection(spec, incoming)
                    val applied = apply(c, spec, overpayment, queue)
                    allocationIds += applied.allocationId
                    applied.entryId?.let { entryIds += it }
                    kinds += applied.targetType
                }
                // The sum is read again from the database, so it includes every allocation
                // inserted above, link-only ones too. Only an exact match with txAbs gives
                // MATCHED; for example 300.00 of 500.00 gives PARTIALLY_MATCHED.
                val sum = MoneyOf(q.selectAllocationsSumByTransaction(transactionId).executeAsOne())
                val status = if (sum == txAbs) "MATCHED" else "PARTIALLY_MATCHED"
                q.updateBankTransactionStatus(status, transactionId)
                // The metadata JSON is built by hand: the number of new allocations, the list of
                // Applied target types (RECEIPT shows here even though the stored row says
                // EXPENSE) and the resulting status.
                AuditLog.append(
                    db, companyId, profile, "BANK_TRANSACTION", transactionId,
                    AuditOperation.MATCH_TRANSACTION, now,
                    metadataJson = """{"allocations":${allocationIds.size},"types":[${kinds.joinToString(",") { "\"$it\"" }}],"status":"$status"}""",
                )
                MatchResult(transactionId, status, allocationIds, entryIds)
            })
        } catch (e: MatchAbort) {
            // MatchAbort carries the user-facing AppError prepared by abort, including details
            // such as OVERPAYMENT: or VAT_NEEDED:, and is returned as it is.
            Outcome.failure(e.error)
        } catch (e: RuntimeException) {
            // Any other runtime error is wrapped in a generic error; its message becomes the
            // reason and its toString becomes the details.
            Outcome.failure(bankError("Zuordnung nicht möglich.", e.message ?: "Unbekannter Fehler.", "Eingaben prüfen und erneut versuchen.", false, e.toString()))
        }
    }

    // ---------------------------------------------------------------- Vorbedingungen

    private fun checkDirection(spec: AllocationSpec, incoming: Boolean) {
        // Invoice passes in both directions because applyInvoice decides for itself: credit notes
        // need an outgoing payment, receivables an incoming one. CustomerCredit is incoming only.
        // Payables, expenses, receipts and fees are outgoing only. Private, Difference and
        // VatPayment pick their posting sides from the direction in apply. The when has no else
        // branch, so any new AllocationSpec subtype must be added here and in apply.
        val ok = when (spec) {
            is AllocationSpec.Invoice -> true // EINGANG: Kundenrechnung/Gutschrift; AUSGANG: Gutschrift (Erstattung)
            is AllocationSpec.CustomerCredit -> incoming
            is AllocationSpec.Payable, is AllocationSpec.ExistingExpense,
            is AllocationSpec.Receipt, is AllocationSpec.NewExpense, is AllocationSpec.Fee -> !incoming
            is AllocationSpec.Private, is AllocationSpec.Difference, is AllocationSpec.VatPayment -> true
        }
        // The reason text depends on the direction of the transaction, not on the spec that
        // failed.
        if (!ok) abort(
            if (incoming) "Zuordnung passt nicht." else "Zuordnung passt nicht.",
            if (incoming) "Ein Zahlungseingang kann keiner Ausgabe oder Lieferantenrechnung zugeordnet werden."
            else "Ein Zahlungsausgang kann keiner Kundenrechnung zugeordnet werden.",
            "Eine passende Zuordnung wählen.",
        )
    }

    // ---------------------------------------------------------------- Verzweigungen

    private fun apply(
        c: Ctx,
        spec: AllocationSpec,
        overpayment: OverpaymentChoice?,
        queue: ArrayDeque<AllocationSpec>,
    ): Applied = when (spec) {
        is AllocationSpec.Invoice -> applyInvoice(c, spec, overpayment, queue)
        is AllocationSpec.Payable -> applyPayable(c, spec, overpayment, queue)
        is AllocationSpec.ExistingExpense -> applyExistingExpense(c, spec)
        is AllocationSpec.Receipt -> applyReceipt(c, spec)
        is AllocationSpec.NewExpense -> applyNewExpense(c, spec)
        is AllocationSpec.Fee ->
            postSimple(c, spec.amount, "FEE", null, "Bankgebühr", AccountingEngine.bankFee(spec.amount, c.tx.id))
        is AllocationSpec.Private ->
            postSimple(
                c, spec.amount, "PRIVATE", null,
                if (c.incoming) "Privateinlage" else "Privatentnahme",
                if (c.incoming) AccountingEngine.privateDeposit(spec.amount, c.tx.id)
                else AccountingEngine.privateWithdrawal(spec.amount, c.tx.id),
            )
        is AllocationSpec.CustomerCredit -> {
            // Überzahlung als Kundenguthaben buchen.
            val lines = listOf(
                PostingLine(AccountRole.BANK, spec.amount, Money.zero(), documentReferenceType = DocumentReferenceType.BANK_TRANSACTION, documentReferenceId = c.tx.id),
                PostingLine(AccountRole.RECEIVABLES, Money.zero(), spec.amount, partnerType = PartnerType.CUSTOMER, partnerId = spec.customerId),
            )
            // Bank debit against a receivables credit for the customer turns the excess into a
            // liability on the customer account.
            val entry = post(c, "Kundenguthaben (Überzahlung)", lines)
            // The credit is also recorded as an open item, so it can be used later; its id goes
            // into the allocation note.
            val itemId = OpenItemService.createCustomerCredit(c.db, companyId, spec.customerId, spec.amount, c.now)
            // The note "OPEN_ITEM:<id>" is the only link reopen uses to find and cancel this
            // credit when the match is undone.
            Applied(insertAllocation(c, "CUSTOMER_CREDIT", spec.customerId, spec.amount, entry, false, "OPEN_ITEM:$itemId"), entry, "CUSTOMER_CREDIT")
        }
        is AllocationSpec.VatPayment -> {
            // Ein Bank-Eingang (Erstattung) dreht das Vorzeichen der Zahlung.
            val signed = if (c.incoming) -spec.amount else spec.amount
            // The sign depends on direction: an outgoing 300.00 posts +300.00, and an incoming
            // refund of 300.00 posts -300.00. The reference pads the period number, so period 3 of
            // a year becomes "UStVA-<year>-03".
            val entry = post(
                c,
                "USt-Vorauszahlung ${spec.period.shortLabel}",
                AccountingEngine.vatPrepaymentPayment(signed, bankTransactionId = c.tx.id),
                reference = "UStVA-${spec.period.year}-${spec.period.number.toString().padStart(2, '0')}",
                sourceType = "TAX_PERIOD",
                sourceId = spec.period.id,
            )
            // The allocation keeps the unsigned spec amount and targets the tax period id; reopen
            // has no case for TAX_PAYMENT, so undoing it relies only on the journal reversal.
            Applied(insertAllocation(c, "TAX_PAYMENT", spec.period.id, spec.amount, entry, false, null), entry, "TAX_PAYMENT")
        }
        is AllocationSpec.Difference -> {
            // The difference line names its account directly and has no role.
            fun diffLine(debit: Money, credit: Money) = PostingLine(
                null, debit, credit, accountId = spec.accountId,
            )
            // Only the bank line carries the bank-transaction reference and the BANK role, which
            // onLedger may later replace.
            fun bank(debit: Money, credit: Money) = PostingLine(
                AccountRole.BANK, debit, credit,
                documentReferenceType = DocumentReferenceType.BANK_TRANSACTION, documentReferenceId = c.tx.id,
            )
            // One shared zero for the empty side of each line.
            val zero = Money.zero()
            // Incoming money: the bank is debited and the chosen account credited. Outgoing money:
            // the chosen account is debited and the bank credited.
            val lines = if (c.incoming)
                listOf(bank(spec.amount, zero), diffLine(zero, spec.amount))
            else
                listOf(diffLine(spec.amount, zero), bank(zero, spec.amount))
            // The note given for an overpayment (e.g. "Überzahlung <number>") becomes the journal
            // description; without a note a fixed text is used.
            postSimple(c, spec.amount, "DIFFERENCE", spec.accountId, spec.note ?: "Differenzbuchung Bankumsatz", lines)
        }
    }

    /** Ersetzt die BANK-Rolle durch das Sachkonto des Bankkontos, sofern eines hinterlegt ist. */
    private fun onLedger(lines: List<PostingLine>, ledgerId: String?): List<PostingLine> = when {
        // Without a linked ledger account the lines keep the BANK role unchanged for
        // JournalService to handle.
        ledgerId == null -> lines
        else -> lines.map { line ->
            if (line.accountRole == AccountRole.BANK)
                // Role and account are exchanged in one copy, so the line names the bank account's
                // own ledger account and no longer the role.
                line.copy(accountRole = null, accountId = ledgerId) else line
        }
    }

    /** Bucht und finalisiert ein Journal unter dem Buchungsdatum des Umsatzes. */
    private fun post(
        c: Ctx,
        description: String,
        lines: List<PostingLine>,
        reference: String? = null,
        sourceType: String? = "BANK_TRANSACTION",
        sourceId: String? = c.tx.id,
    ): String = JournalService.postAndFinalize(
        c.db, companyId, c.tx.booking_date, c.tx.booking_date, description,
        onLedger(lines, c.ledgerId), c.profile, c.now,
        reference = reference, sourceEntityType = sourceType, sourceEntityId = sourceId,
    )

    /**
     * linkOnly marks an allocation that posts no journal of its own; unmatch reverses no journal
     * for such rows, and reopen mostly just unlinks or skips them.
     */
    private fun insertAllocation(
        c: Ctx, targetType: String, targetId: String?, amount: Money,
        entryId: String?, linkOnly: Boolean, note: String?,
    ): String {
        // A fresh id is made here and returned, so confirmMatch can list it in MatchResult and in
        // the audit count.
        val id = IdGenerator.newId()
        // Every allocation row is tied to this bank transaction and stamped with the match time,
        // not with the booking date.
        c.db.bankingQueries.insertReconciliationAllocation(
            id = id, bank_transaction_id = c.tx.id, target_type = targetType, target_id = targetId,
            amount_cents = amount, journal_entry_id = entryId, link_only = linkOnly,
            note = note, created_at = c.now,
        )
        // The id returned here is what confirmMatch collects into allocationIds.
        return id
    }

    /**
     * Writes the payment row for a settled document or expense. Direction follows the transaction
     * sign, the method is always BANK, and paid_at is the booking date; unmatch marks every such
     * row of the transaction reversed in one call.
     */
    private fun insertPayment(
        c: Ctx,
        salesDocumentId: String?, purchaseInvoiceId: String?, expenseId: String?,
        amount: Money, entryId: String?,
    ) {
        // Exactly one of the three target ids is set by each caller shown; the others pass null.
        c.db.bankingQueries.insertPayment(
            id = IdGenerator.newId(), company_id = companyId,
            sales_document_id = salesDocumentId, incoming_invoice_id = purchaseInvoiceId,
            expense_id = expenseId, bank_transaction_id = c.tx.id, amount_cents = amount,
            direction = if (c.incoming) "IN" else "OUT", method = "BANK",
            journal_entry_id = entryId, note = null,
            paid_at = c.tx.booking_date, created_at = c.now,
        )
    }

    /**
     * For targets that need no document update: one journal, then one non-link allocation without
     * a note, returned with that journal id.
     */
    private fun postSimple(
        c: Ctx, amount: Money, targetType: String, targetId: String?,
        description: String, lines: List<PostingLine>,
    ): Applied {
        // Uses post's defaults, so the journal's source is the bank transaction itself.
        val entry = post(c, description, lines)
        // Returns the allocation id, the journal id and the target type that confirmMatch
        // collects.
        return Applied(insertAllocation(c, targetType, targetId, amount, entry, false, null), entry, targetType)
    }

    // ---------------------------------------------------------------- Einzelne Zweige

    private fun applyInvoice(c: Ctx, spec: AllocationSpec.Invoice, overpayment: OverpaymentChoice?, queue: ArrayDeque<AllocationSpec>): Applied {
        // Local alias of the context database, used for every query in this branch.
        val db = c.db
        // The header alone is enough here; lines of the document are not needed for settlement.
        val doc = SalesRepository.findHeaderById(db, spec.salesDocumentId)
            ?: abort("Rechnung nicht gefunden.", "Die Rechnung existiert nicht mehr.", "Liste neu laden.")
        val customerId = doc.customerId
        // Drafts and documents without a customer cannot be settled, because the payment posting
        // and any credit need a customer id.
        if (!doc.isFinalized || customerId == null)
            abort("Zuordnung nicht möglich.", "${doc.number ?: "Das Dokument"} ist keine finalisierte Rechnung.", "Zuerst die Rechnung finalisieren.")

        // ---- Gutschrift: der Ausgang erstattet sie ----------------
        if (doc.docType == NumberSequenceDocType.GUTSCHRIFT)
            // Credit notes branch off before the receivable-type test, so an outgoing payment on
            // one becomes a refund.
            return applyRefund(c, spec, doc, customerId)

        if (doc.docType !in RECEIVABLE_TYPES)
            // Any other document type that is not a receivable, such as an offer, is rejected by
            // name.
            abort("Zuordnung nicht möglich.", "${doc.number ?: "Das Dokument"} ist keine Rechnung (${doc.docType.titleWord()}).", "Eine Rechnung wählen.")
        if (!c.incoming)
            // checkDirection let every Invoice spec through, so an outgoing payment on a
            // receivable is rejected here instead.
            abort("Zuordnung passt nicht.", "Ein Zahlungsausgang kann keiner Kundenrechnung zugeordnet werden.", "Eine passende Zuordnung wählen.")
        // Eine Zahlung auf eine stornierte Rechnung gehört als Kundenguthaben zugeordnet.
        if (doc.status == SalesDocStatus.CANCELLED)
            // A payment on a cancelled invoice is not booked against it; the caller is told to use
            // a customer credit instead.
            abort(
                "Rechnung ist storniert.", "${doc.number} wurde storniert - eine Zahlung darauf ist ein Kundenguthaben.",
                "Als Kundenguthaben zuordnen oder die Stornogutschrift erstatten.",
            )

        // ---- Variante B: bereits erfasste Zahlung verknüpfen ---------------
        spec.linkAllocationId?.let { allocId ->
            val manual = db.salesQueries.selectAllocationsByDocument(doc.id).executeAsList()
                .firstOrNull { it.id == allocId && it.bank_transaction_id == null && it.amount_cents == spec.amount }
                ?: abort("Zahlung nicht gefunden.", "Die erfasste Zahlung zu ${doc.number} ist bereits verknüpft oder hat einen anderen Betrag.", "Liste neu laden.")
            // Variant B needs an unlinked manual allocation on this document with the given id and
            // exactly the spec amount. It is only linked, with no journal and no open item change,
            // and the link-only allocation lets unmatch just unlink it.
            db.bankingQueries.linkPaymentAllocationToBankTransaction(c.tx.id, manual.id)
            // The note marks the allocation as a link to a manual payment; the same note is used
            // in the fully-paid case below.
            return Applied(insertAllocation(c, "SALES_DOCUMENT", doc.id, spec.amount, null, true, "Manuelle Zahlung verknüpft"), null, "SALES_DOCUMENT")
        }

        // ---- Variante A: Bankzahlung direkt ---------------------------
        val item = db.accountingQueries.selectOpenItemBySalesDocument(doc.id).executeAsOneOrNull()
        // The open item decides when one exists, e.g. original 1000.00 with 400.00 paid leaves
        // 600.00; otherwise the header's outstanding amount is used.
        val outstanding = item?.let { it.original_amount - it.paid_amount } ?: doc.outstanding
        // Zero or less outstanding means the invoice is already paid. The bank transaction can
        // then only be linked to an unlinked manual payment of exactly the spec amount, and the
        // first such payment found is used.
        if (!outstanding.isPositive) {
            // Bereits durch eine manuell erfasste Zahlung bezahlt → Bank-Erkennung.
            val manual = db.salesQueries.selectAllocationsByDocument(doc.id).executeAsList()
                .firstOrNull { it.bank_transaction_id == null && it.amount_cents == spec.amount }
                ?: abort(
                    "Rechnung bereits bezahlt.",
                    "${doc.number} ist vollständig bezahlt und es gibt keine passende manuelle Zahlung zum Verknüpfen.",
                    "Eine andere Rechnung wählen.",
                )
            // Same link-only handling as Variant B, chosen here by amount instead of by allocation
            // id.
            db.bankingQueries.linkPaymentAllocationToBankTransaction(c.tx.id, manual.id)
            // No journal id is returned, so nothing is added to entryIds for this spec.
            return Applied(insertAllocation(c, "SALES_DOCUMENT", doc.id, spec.amount, null, true, "Manuelle Zahlung verknüpft"), null, "SALES_DOCUMENT")
        }
        // payAmount is capped at outstanding further down; the excess becomes a follow-up spec
        // instead of being booked on the invoice.
        var payAmount = spec.amount
        // Example: spec 650.00 with 600.00 outstanding gives excess 50.00. Without a choice the
        // match aborts with details "OVERPAYMENT:50.00", so the UI can ask and call again.
        if (payAmount > outstanding) {
            val excess = payAmount - outstanding
            // CustomerCredit queues a 50.00 credit for this customer. Difference queues 50.00 on
            // the chosen account with a note naming the invoice. Both are processed later in the
            // same loop.
            when (val o = overpayment ?: abort(
                "Überzahlung von ${GermanFormat.money(excess)}.",
                "Der Umsatz ist höher als der offene Betrag von ${doc.number} (${GermanFormat.money(outstanding)}).",
                "Wählen: Kundenguthaben anlegen oder Differenz auf ein Konto buchen.",
                "OVERPAYMENT:${excess.amount.toPlainString()}",
            )) {
                is OverpaymentChoice.CustomerCredit -> queue.addLast(AllocationSpec.CustomerCredit(customerId, excess))
                is OverpaymentChoice.Difference -> queue.addLast(AllocationSpec.Difference(o.accountId, excess, "Überzahlung ${doc.number}"))
            }
            // From here on only the outstanding amount is posted, settled and allocated on the
            // invoice.
            payAmount = outstanding
        }
        // The customer payment lines are built for the capped amount and reference this bank
        // transaction.
        val lines = AccountingEngine.customerPayment(customerId, doc.id, payAmount, c.tx.id)
        // The journal's source is the sales document, not the bank transaction, and its reference
        // is the document number.
        val entry = post(c, "Zahlung ${doc.number ?: doc.id}", lines, reference = doc.number, sourceType = "SALES_DOCUMENT", sourceId = doc.id)
        // The sales-side payment allocation is stamped with the match time; reopen later adds a
        // negative counter-entry instead of deleting it.
        db.salesQueries.insertPaymentAllocation(
            id = IdGenerator.newId(), sales_document_id = doc.id, bank_transaction_id = c.tx.id,
            amount_cents = payAmount, paid_at = c.now, payment_type = "BANK", correction_reason = null,
        )
        // Zahlungen nur über den OpenItemService verrechnen.
        item?.let { OpenItemService.settleWithResult(db, it.id, payAmount, c.now, OverpaymentHandling.REJECT) }
        // The settlement state is recomputed after the open item was settled, keeping the
        // document's credited amount.
        SalesRepository.updateSettlement(db, doc.id, doc.credited, c.now)
        // One BANK payment row for the capped amount; the queued excess gets no payment row of its
        // own.
        insertPayment(c, salesDocumentId = doc.id, purchaseInvoiceId = null, expenseId = null, amount = payAmount, entryId = entry)
        // The allocation stores payAmount, so with the queued follow-up the allocations still add
        // up to the spec amount.
        return Applied(insertAllocation(c, "SALES_DOCUMENT", doc.id, payAmount, entry, false, null), entry, "SALES_DOCUMENT")
    }

    /** Ausgang auf eine Gutschrift = Erstattung an den Kunden. */
    private fun applyRefund(
        c: Ctx, spec: AllocationSpec.Invoice, doc: SalesDocument, customerId: String,
    ): Applied {
        // Local alias of the context database, used for every query in this branch.
        val db = c.db
        // A refund only goes out; incoming money has to target the invoice or a customer credit.
        if (c.incoming)
            abort("Zuordnung passt nicht.", "Ein Zahlungseingang kann keiner Gutschrift zugeordnet werden.", "Die zugehörige Rechnung oder ein Kundenguthaben wählen.")
        // A refund needs the credit note's open item; without one nothing is left to pay out.
        val item = db.accountingQueries.selectOpenItemBySalesDocument(doc.id).executeAsOneOrNull()
            ?: abort("Keine Erstattung offen.", "${doc.number} hat keinen offenen Erstattungsbetrag.", "Eine andere Zuordnung wählen.")
        // Credit-note items are negative, so the gap is taken as an absolute value: original
        // -200.00 with paid -50.00 leaves 150.00 to refund.
        val refundOpen = (item.original_amount - item.paid_amount).abs()
        // Only open, partly paid or overdue items with a positive remainder can be refunded.
        if (item.status !in setOf("OPEN", "PARTIALLY_PAID", "OVERDUE") || !refundOpen.isPositive)
            abort("Keine Erstattung offen.", "${doc.number} ist bereits vollständig verrechnet oder erstattet.", "Eine andere Zuordnung wählen.")
        // Unlike invoices there is no overpayment handling: a larger amount aborts and has to be
        // split by the caller.
        if (spec.amount > refundOpen)
            abort("Betrag zu hoch.", "Zu ${doc.number} sind nur ${GermanFormat.money(refundOpen)} zu erstatten.", "Den Betrag aufteilen.")
        // The refund journal is built by AccountingEngine.customerRefund and is sourced from the
        // credit note.
        val entry = post(
            c, "Erstattung ${doc.number ?: doc.id}",
            AccountingEngine.customerRefund(customerId, doc.id, spec.amount, c.tx.id),
            reference = doc.number,
            sourceType = "SALES_DOCUMENT",
            sourceId = doc.id,
        )
        // payment_type REFUND is what reopen repeats on its counter-entry for credit notes.
        db.salesQueries.insertPaymentAllocation(
            id = IdGenerator.newId(), sales_document_id = doc.id, bank_transaction_id = c.tx.id,
            amount_cents = spec.amount, paid_at = c.now, payment_type = "REFUND", correction_reason = null,
        )
        // Settles the open item with the plain settle call, not settleWithResult.
        OpenItemService.settle(db, item.id, spec.amount, c.now)
        // The settlement state of the credit note is recomputed after the open item changed.
        SalesRepository.updateSettlement(db, doc.id, doc.credited, c.now)
        // The payment row is OUT because the transaction is outgoing.
        insertPayment(c, salesDocumentId = doc.id, purchaseInvoiceId = null, expenseId = null, amount = spec.amount, entryId = entry)
        // The allocation amount equals the spec, since it was checked against the open refund
        // above.
        return Applied(insertAllocation(c, "SALES_DOCUMENT", doc.id, spec.amount, entry, false, null), entry, "SALES_DOCUMENT")
    }

    /**
     * Outgoing payment on an incoming invoice. It mirrors applyInvoice, but the only overpayment
     * option is a difference posting.
     */
    private fun applyPayable(c: Ctx, spec: AllocationSpec.Payable, overpayment: OverpaymentChoice?, queue: ArrayDeque<AllocationSpec>): Applied {
        // Local alias of the context database, used for every query in this branch.
        val db = c.db
        // A missing incoming invoice aborts the whole match.
        val invoice = db.purchasesQueries.selectIncomingInvoiceById(spec.incomingInvoiceId).executeAsOneOrNull()
            ?: abort("Eingangsrechnung nicht gefunden.", "Die Rechnung existiert nicht mehr.", "Liste neu laden.")
        // The supplier id is required for the supplier posting lines.
        val supplierId = invoice.supplier_id
            ?: abort("Kein Lieferant.", "Der Eingangsrechnung ist kein Lieferant zugeordnet.", "Zuerst einen Lieferanten zuordnen.")
        // The open item may be missing; the payment status on the invoice then stands in for it.
        val item = db.accountingQueries.selectOpenItemByIncomingInvoice(invoice.id).executeAsOneOrNull()
        // Without an open item, a PAID invoice counts as zero outstanding and any other status as
        // the full gross amount.
        val outstanding = item?.let { it.original_amount - it.paid_amount }
            ?: if (invoice.payment_status == "PAID") Money.zero() else invoice.gross
        // A paid invoice can only be linked, and only when the spec equals the gross amount
        // exactly.
        if (!outstanding.isPositive) {
            if (spec.amount != invoice.gross)
                abort("Rechnung bereits bezahlt.", "${invoice.invoice_number ?: "Die Rechnung"} ist bereits als bezahlt erfasst.", "Eine andere Rechnung wählen.")
            // The allocation is link-only with no journal, so unmatch leaves the invoice untouched
            // for it.
            return Applied(insertAllocation(c, "INCOMING_INVOICE", invoice.id, spec.amount, null, true, "Zahlung verknüpft"), null, "INCOMING_INVOICE")
        }
        // payAmount is capped at outstanding below when the spec is larger.
        var payAmount = spec.amount
        // Example: spec 1200.00 with 1000.00 outstanding gives excess 200.00.
        if (payAmount > outstanding) {
            val excess = payAmount - outstanding
            // A CustomerCredit choice does not count for suppliers; it aborts with the same
            // OVERPAYMENT details as having no choice at all.
            val o = overpayment as? OverpaymentChoice.Difference
                ?: abort("Mehrzahlung von ${GermanFormat.money(excess)}.",
                    "Der Umsatz ist höher als der offene Betrag der Eingangsrechnung (${GermanFormat.money(outstanding)}).",
                    "Differenz auf ein Konto buchen oder den Betrag aufteilen.",
                    "OVERPAYMENT:${excess.amount.toPlainString()}")
            // trim drops the trailing space when the invoice has no number.
            queue.addLast(AllocationSpec.Difference(o.accountId, excess, "Mehrzahlung ${invoice.invoice_number ?: ""}".trim()))
            // Only the outstanding amount is posted and settled on the invoice.
            payAmount = outstanding
        }
        // The supplier payment lines are built for the capped amount and reference this bank
        // transaction.
        val lines = AccountingEngine.supplierPayment(supplierId, invoice.id, payAmount, c.tx.id)
        // The journal's source is the incoming invoice, and its reference is the invoice number.
        val entry = post(c, "Zahlung ${invoice.invoice_number ?: invoice.id}", lines, reference = invoice.invoice_number,
            sourceType = "INCOMING_INVOICE", sourceId = invoice.id)
        // Without an open item, a payment covering the outstanding amount marks the invoice PAID.
        val newPaymentStatus = item?.let {
            // With an open item, the status it has after settling decides between PAID and
            // PARTIALLY_PAID.
            if (OpenItemService.settleWithResult(db, it.id, payAmount, c.now).item.status == "PAID") "PAID" else "PARTIALLY_PAID"
        } ?: if (payAmount >= outstanding) "PAID" else "PARTIALLY_PAID"
        // The invoice's own payment status is kept in step with the open item or with the
        // fallback.
        db.purchasesQueries.updateIncomingInvoicePaymentStatus(newPaymentStatus, c.now, invoice.id)
        // The payment row is written for the capped amount.
        insertPayment(c, salesDocumentId = null, purchaseInvoiceId = invoice.id, expenseId = null, amount = payAmount, entryId = entry)
        // The allocation amount is the capped amount; the queued difference makes up the rest of
        // the spec.
        return Applied(insertAllocation(c, "INCOMING_INVOICE", invoice.id, payAmount, entry, false, null), entry, "INCOMING_INVOICE")
    }

    /**
     * Links the bank transaction to an expense that is already booked; no journal and no payment
     * row are written.
     */
    private fun applyExistingExpense(c: Ctx, spec: AllocationSpec.ExistingExpense): Applied {
        // A missing expense aborts the whole match.
        val e = c.db.purchasesQueries.selectExpenseById(spec.expenseId).executeAsOneOrNull()
            ?: abort("Ausgabe nicht gefunden.", "Die Ausgabe existiert nicht mehr.", "Liste neu laden.")
        // An exact gross match is required; a partial or larger amount aborts.
        if (e.gross != spec.amount)
            abort("Betrag passt nicht.", "Die Ausgabe hat einen anderen Betrag (${GermanFormat.money(e.gross)}).", "Betrag prüfen.")
        // Link-only, so unmatch neither reverses anything nor annotates the expense for this
        // allocation.
        return Applied(insertAllocation(c, "EXPENSE", e.id, spec.amount, null, true, "Ausgabe verknüpft"), null, "EXPENSE")
    }

    /**
     * Creates and books a new expense from the transaction and links it as a posted allocation.
     */
    private fun applyNewExpense(c: Ctx, spec: AllocationSpec.NewExpense): Applied {
        // The expense uses the booking date and the bank's ledger account as payment account, and
        // it falls back to the transaction reference when no description is given.
        val expense = expenses.create(
            QuickExpenseRequest(
                date = c.tx.booking_date,
                merchant = spec.merchant,
                description = spec.description ?: c.tx.reference,
                gross = spec.amount,
                vatRate = spec.vatRate,
                paymentMethod = PaymentMethod.BANK,
                paymentAccountId = c.ledgerId,
                categoryAccountId = spec.categoryAccountId,
                notes = "Aus Bankumsatz erstellt",
            ),
            c.profile,
            c.now,
        )
        // The expense's own journal is reused as the payment's journal; no separate bank posting
        // is made.
        insertPayment(c, salesDocumentId = null, purchaseInvoiceId = null, expenseId = expense.id, amount = spec.amount, entryId = expense.journal_entry_id)
        // Not link-only, so unmatch reverses the expense journal and adds a cancellation note to
        // the expense.
        return Applied(insertAllocation(c, "EXPENSE", expense.id, spec.amount, expense.journal_entry_id, false, "CREATED"), expense.journal_entry_id, "EXPENSE")
    }

    /** Bucht einen Beleg zusammen mit dem Bankumsatz als Ausgabe über den vollen Betrag. */
    private fun applyReceipt(c: Ctx, spec: AllocationSpec.Receipt): Applied {
        // A missing receipt aborts the whole match.
        val r = c.db.purchasesQueries.selectReceiptById(spec.receiptId).executeAsOneOrNull()
            ?: abort("Beleg nicht gefunden.", "Der Beleg existiert nicht mehr.", "Liste neu laden.")
        // Ein schon gebuchter Beleg darf nicht doppelt zugeordnet werden.
        if (r.status == "GEBUCHT")
            // A receipt in status GEBUCHT is already an expense and cannot be booked again.
            abort("Beleg bereits gebucht.", "Dieser Beleg wurde schon als Ausgabe gebucht.", "Anderen Beleg wählen.")
        // Fehlt der erkannte USt-Satz, muss er gewählt und auf dem Beleg gespeichert werden.
        if (receipts.vatNeedsReview(r)) {
            // Without a chosen rate the match aborts with details "VAT_NEEDED:<receipt id>"; the
            // caller sends the rate in the spec on the next try.
            val picked = spec.vatRate
                ?: abort(
                    "Steuersatz fehlt.", "Auf dem Beleg wurde kein Steuerbetrag erkannt.",
                    "Bitte zuerst die USt wählen (19 %, 7 % oder 0 %).",
                    "VAT_NEEDED:${r.id}",
                )
            // The chosen rate is stored on the receipt together with the spec amount before the
            // rate is derived.
            receipts.assignVatRate(r.id, picked, c.now, spec.amount)
        }
        // Satz aus dem neu geladenen Beleg ableiten, damit ein eben gesetzter Satz zählt.
        val rate = receipts.byId(r.id)!!.let { deriveVatRate(it.net_guess, it.vat_guess) }
        // Turns the receipt into an expense for the full spec amount, dated on the booking date,
        // with the spec's category or else the receipt's suggested account.
        val expense = receipts.confirmAsExpense(
            r.id,
            QuickExpenseRequest(
                date = c.tx.booking_date,
                merchant = r.merchant_guess,
                description = c.tx.reference,
                gross = spec.amount,
                vatRate = rate,
                paymentMethod = PaymentMethod.BANK,
                paymentAccountId = c.ledgerId,
                categoryAccountId = spec.categoryAccountId ?: r.suggested_account_id,
                notes = "Aus Beleg und Bankumsatz",
            ),
            expenses,
            c.profile,
            c.now,
        )
        // The payment row uses the journal of the new expense.
        insertPayment(c, salesDocumentId = null, purchaseInvoiceId = null, expenseId = expense.id, amount = spec.amount, entryId = expense.journal_entry_id)
        // The row is typed EXPENSE, but Applied reports RECEIPT for the audit entry. The note
        // "RECEIPT:<id>" lets reopen set the receipt back to BEREIT.
        return Applied(insertAllocation(c, "EXPENSE", expense.id, spec.amount, expense.journal_entry_id, false, "RECEIPT:${r.id}"), expense.journal_entry_id, "RECEIPT")
    }

    /** Leitet den USt-Satz aus Netto- und Steuerbetrag des Belegs ab: 0 % bei
     *  Steuer 0, sonst der nächstliegende von 7 % und 19 %; ohne verwertbare
     *  Werte 19 %. */
    private fun deriveVatRate(net: Money?, vat: Money?): VatRate =
        if (net == null || vat == null || !net.isPositive) VatRate.ofInt(19)
        else if (vat.isZero) VatRate.ZERO
        else vat.amount.divide(net.amount, 4).times(Decimal.HUNDRED).let { pct ->
            val est = listOf(7, 19).minByOrNull { (pct - Decimal.fromInt(it)).abs() }
                ?.let { VatRate.ofInt(it) }
            // Worked values: net 100.00 with VAT 7.00 gives 7 %; VAT 12.00 gives 12 % and is
            // nearer to 7; VAT 16.00 is nearer to 19. At exactly 13 % minByOrNull keeps the first,
            // so 7 %. The list is never empty, so the fallback is not reached.
            est ?: VatRate.ofInt(19)
        }

    // ---------------------------------------------------------------- Ignorieren

    fun ignore(transactionId: String, profile: String = "local"): Outcome<Unit> {
        // Read once, so the runner and the block use the same database object.
        val db = db
        // The same timestamp goes into the audit entry.
        val now = clock.now()
        // Errors are turned into an Outcome failure exactly as in confirmMatch.
        return try {
            // The allocation check and the status change run in one atomic block.
            TransactionRunner.runAtomic(db) {
                // A transaction that no longer exists aborts.
                val tx = db.bankingQueries.selectBankTransactionById(transactionId).executeAsOneOrNull()
                    ?: abort("Umsatz nicht gefunden.", "Der Umsatz existiert nicht mehr.", "Liste neu laden.")
                // Any active allocation blocks ignoring; unmatch has to run first.
                if (db.bankingQueries.selectActiveAllocationsByTransaction(tx.id).executeAsList().isNotEmpty())
                    abort("Umsatz ist zugeordnet.", "Ein zugeordneter Umsatz kann nicht ignoriert werden.", "Zuerst die Zuordnung aufheben.")
                // Sets IGNORED, which confirmMatch then refuses.
                db.bankingQueries.updateBankTransactionStatus("IGNORED", tx.id)
                // The audit entry uses IGNORE_BANK_TRANSACTION with metadata ignored true.
                AuditLog.append(db, companyId, profile, "BANK_TRANSACTION", tx.id, AuditOperation.IGNORE_BANK_TRANSACTION, now, metadataJson = """{"ignored":true}""")
            }
            // Success carries no value; the status change is the only effect.
            Outcome.success(Unit)
        } catch (e: MatchAbort) {
            // A MatchAbort keeps the error prepared by abort.
            Outcome.failure(e.error)
        } catch (e: RuntimeException) {
            // Any other runtime error gets a generic error with its message and toString.
            Outcome.failure(bankError("Ignorieren nicht möglich.", e.message ?: "Unbekannter Fehler.", "Erneut versuchen.", false, e.toString()))
        }
    }

    /**
     * Only an IGNORED transaction changes, back to UNMATCHED. A missing transaction or any other
     * status changes nothing and still returns success.
     */
    fun unignore(transactionId: String, profile: String = "local"): Outcome<Unit> {
        // Read once, so the runner and the block use the same database object.
        val db = db
        // The same timestamp goes into the audit entry.
        val now = clock.now()
        // Runs without the MatchAbort and RuntimeException handling used by ignore.
        TransactionRunner.runAtomic(db) {
            // A missing row gives null here instead of an abort.
            val tx = db.bankingQueries.selectBankTransactionById(transactionId).executeAsOneOrNull()
            // Other statuses, such as MATCHED, are left as they are.
            if (tx != null && tx.status == "IGNORED") {
                // UNMATCHED is the same state unmatch sets.
                db.bankingQueries.updateBankTransactionStatus("UNMATCHED", tx.id)
                // The same audit operation as ignore, told apart only by ignored false in the
                // metadata.
                AuditLog.append(db, companyId, profile, "BANK_TRANSACTION", tx.id, AuditOperation.IGNORE_BANK_TRANSACTION, now, metadataJson = """{"ignored":false}""")
            }
            // The block's last expression is true; no caller shown here uses the result.
            true
        }
        // Success is returned whether or not anything changed.
        return Outcome.success(Unit)
    }

    // ---------------------------------------------------------------- Zuordnung aufheben

    /**
     * Hebt alle aktiven Zuordnungen auf: buchende Journale werden per Storno
     * umgekehrt und die Zieldokumente zurückgesetzt. Liefert die Anzahl der
     * aufgehobenen Zuordnungen.
     */
    fun unmatch(transactionId: String, profile: String = "local"): Outcome<Int> {
        // Read once, so the runner and the block use the same database object.
        val db = db
        // One timestamp for every reversal, reopen and audit entry in this undo.
        val now = clock.now()
        // Errors are turned into an Outcome failure below.
        return try {
            // Reversals, reopens and status changes for all allocations run in one atomic block.
            Outcome.success(TransactionRunner.runAtomic(db) {
                // Shortcut to the banking queries used throughout this block.
                val q = db.bankingQueries
                // A transaction that no longer exists aborts.
                val tx = q.selectBankTransactionById(transactionId).executeAsOneOrNull()
                    ?: abort("Umsatz nicht gefunden.", "Der Umsatz existiert nicht mehr.", "Liste neu laden.")
                // Only active allocations are undone; ones already marked reversed are skipped.
                val active = q.selectActiveAllocationsByTransaction(transactionId).executeAsList()
                if (active.isEmpty())
                    // A transaction with nothing allocated aborts instead of returning zero.
                    abort("Nichts aufzuheben.", "Dieser Umsatz ist keiner Buchung zugeordnet.", "Keine Aktion nötig.")
                // Today's local date is compared with the booking date on the next line.
                val today = clock.todayLocal()
                // The reversal date is the later of today and the booking date, so a reversal is
                // never dated before the transaction it undoes.
                val reversalDate = maxOf(today, tx.booking_date)
                // Each allocation gets its own reversal, reopen and reversed mark.
                for (a in active) {
                    // Stays null for allocations whose journal is not reversed.
                    var reversalId: String? = null
                    // Link-only allocations and some others carry no journal id.
                    val journalEntryId = a.journal_entry_id
                    // Only allocations that posted their own journal are reversed; link-only ones
                    // carry none.
                    if (journalEntryId != null && !a.link_only) {
                        // The reversal id returned here is stored on the allocation below.
                        reversalId = JournalService.reverse(
                            db, companyId, journalEntryId, profile, reversalDate, now,
                            reason = "Aufhebung der Bankzuordnung",
                        )
                    }
                    // reopen may itself abort, for example when a customer credit is already used,
                    // and that aborts the whole unmatch.
                    reopen(db, tx, a, now)
                    // The allocation is kept and only marked reversed, with a link to its reversal
                    // journal if there is one.
                    q.markAllocationReversed(now, reversalId, a.id)
                }
                // All payment rows of the transaction are marked reversed in one call after the
                // loop.
                q.markPaymentsOfTransactionReversed(now, transactionId)
                // The status becomes UNMATCHED even when earlier allocations had left it partly
                // matched.
                q.updateBankTransactionStatus("UNMATCHED", transactionId)
                // The audit entry records how many allocations were undone.
                AuditLog.append(
                    db, companyId, profile, "BANK_TRANSACTION", transactionId,
                    AuditOperation.UNMATCH_TRANSACTION, now, metadataJson = """{"allocations":${active.size}}""",
                )
                // The number of undone allocations is the success value.
                active.size
            })
        } catch (e: MatchAbort) {
            // A MatchAbort keeps the error prepared by abort.
            Outcome.failure(e.error)
        } catch (e: SalesRuleException) {
            // Fachliche Fehler aus dem Verkauf kontrolliert weitermelden.
            Outcome.failure(bankError(e.what, e.why, e.action, false))
        } catch (e: RuntimeException) {
            // Any other runtime error gets a generic error with its message and toString.
            Outcome.failure(bankError("Aufheben nicht möglich.", e.message ?: "Unbekannter Fehler.", "Erneut versuchen.", false, e.toString()))
        }
    }

    /** Die Zieldokumente der aufgehobenen Allokation zurücksetzen. */
    private fun reopen(
        db: JalleTixDatabase,
        tx: Bank_transaction,
        a: Reconciliation_allocation,
        now: Instant,
    ) {
        // Shortcut to the banking queries used in the branches below.
        val q = db.bankingQueries
        // Used to decide OVERDUE against the item's due date.
        val today = clock.todayLocal()
        // FEE, PRIVATE, DIFFERENCE and TAX_PAYMENT fall into the else branch; for them the journal
        // reversal in unmatch is the only undo.
        when (a.target_type) {
            "SALES_DOCUMENT" -> {
                // An allocation without a target id needs nothing restored.
                val docId = a.target_id ?: return
                // For a link-only allocation the manual payment is only unlinked: the first one
                // tied to this transaction with the same amount and type BANK. If none is found
                // nothing changes.
                if (a.link_only) {
                    db.salesQueries.selectAllocationsByDocument(docId).executeAsList()
                        .firstOrNull { it.bank_transaction_id == tx.id && it.amount_cents == a.amount_cents && it.payment_type == "BANK" }
                        ?.let { q.unlinkPaymentAllocationsOfBankTransaction(tx.id, it.id) }
                    // Link-only allocations touch neither open items nor settlement.
                    return
                }
                // A document that no longer exists is skipped without error.
                val doc = SalesRepository.findHeaderById(db, docId) ?: return
                // Credit notes get a REFUND counter-entry; all other documents get BANK.
                val refund = doc.docType == NumberSequenceDocType.GUTSCHRIFT
                // A negative counter-entry is added instead of a deletion: a 600.00 payment gets a
                // -600.00 allocation carrying the correction reason.
                db.salesQueries.insertPaymentAllocation(
                    id = IdGenerator.newId(), sales_document_id = docId, bank_transaction_id = tx.id,
                    amount_cents = -a.amount_cents, paid_at = now,
                    payment_type = if (refund) "REFUND" else "BANK",
                    correction_reason = "Aufhebung der Bankzuordnung",
                )
                // Zahlung auf eine stornierte Rechnung: die Verrechnung übernimmt SalesSettlement.
                if (doc.status == SalesDocStatus.CANCELLED) {
                    // For a cancelled invoice, SalesSettlement handles the removed payment and the
                    // open-item path below is skipped.
                    SalesSettlement.paymentRemovedFromCancelledInvoice(db, doc, a.amount_cents, now)
                    // The settlement update further down is skipped too.
                    return
                }
                // A cancelled open item is left unchanged.
                db.accountingQueries.selectOpenItemBySalesDocument(docId).executeAsOneOrNull()
                    ?.takeIf { it.status != "CANCELLED" }
                    ?.let { item ->
                        // Bei negativem Posten (Gutschrift) läuft der bezahlte Betrag in die Gegenrichtung.
                        val newPaid = if (item.original_amount.isNegative)
                            // A receivable paid 600.00 drops to 0.00 after a 600.00 undo. A
                            // credit-note item paid -150.00 rises to 0.00, because its amounts are
                            // negative.
                            item.paid_amount + a.amount_cents else item.paid_amount - a.amount_cents
                        // Zero paid gives OPEN, or OVERDUE when the due date is before today;
                        // anything else stays PARTIALLY_PAID.
                        val st = if (newPaid.isZero) {
                            if (item.due_date?.let { it < today } == true) "OVERDUE" else "OPEN"
                        } else "PARTIALLY_PAID"
                        // The new paid amount and status are written to the open item.
                        db.accountingQueries.updateOpenItemPayment(newPaid, st, now, item.id)
                    }
                // The document's settlement is recomputed after the open item changed.
                SalesRepository.updateSettlement(db, docId, doc.credited, now)
            }
            "EXPENSE" -> {
                // An allocation without a target id needs nothing restored.
                val expenseId = a.target_id ?: return
                // Linked existing expenses are left untouched.
                if (a.link_only) return
                // An expense that no longer exists is skipped.
                val e = db.purchasesQueries.selectExpenseById(expenseId).executeAsOneOrNull() ?: return
                // Ausgaben sind nicht destruktiv löschbar → Storno-Notiz.
                q.updateExpenseNotes(
                    listOfNotNull(e.notes, "Storniert (Bankzuordnung aufgehoben)").joinToString(" · "),
                    now, expenseId,
                )
                // Aus-Beleg-Match (note "RECEIPT:<id>"): der Beleg wird wieder freigegeben.
                a.note?.takeIf { it.startsWith("RECEIPT:") }?.substringAfter("RECEIPT:")
                    ?.let { db.purchasesQueries.updateReceiptBooking("BEREIT", null, null, now, it) }
            }
            "INCOMING_INVOICE" -> {
                // Linked payments on paid invoices were never posted, so nothing is restored.
                if (a.link_only) return
                // An allocation without a target id needs nothing restored.
                val invoiceId = a.target_id ?: return
                // The open item may be missing; the else branch below covers that case.
                val item = db.accountingQueries.selectOpenItemByIncomingInvoice(invoiceId).executeAsOneOrNull()
                // An invoice that no longer exists is skipped.
                val invoice = db.purchasesQueries.selectIncomingInvoiceById(invoiceId).executeAsOneOrNull() ?: return
                if (item != null) {
                    // The paid amount is lowered by the allocation and never below zero: paid
                    // 300.00 minus 500.00 is stored as 0.00.
                    val rest = item.paid_amount - a.amount_cents
                    // Clamped at zero.
                    val newPaid = if (rest.isNegative) Money.zero() else rest
                    // Without a due date the item is never overdue.
                    val overdue = item.due_date?.let { it < today } ?: false
                    // Zero paid gives OPEN or OVERDUE; anything else stays PARTIALLY_PAID.
                    val st = when {
                        newPaid.isZero -> if (overdue) "OVERDUE" else "OPEN"
                        else -> "PARTIALLY_PAID"
                    }
                    // The open item is updated first.
                    db.accountingQueries.updateOpenItemPayment(newPaid, st, now, item.id)
                    // The invoice's payment status is set to the same value as the open item.
                    db.purchasesQueries.updateIncomingInvoicePaymentStatus(st, now, invoiceId)
                } else {
                    // Without an open item the invoice goes straight back to OPEN.
                    db.purchasesQueries.updateIncomingInvoicePaymentStatus("OPEN", now, invoice.id)
                }
            }
            "CUSTOMER_CREDIT" -> {
                // Kundenguthaben zurückbauen, solange es noch nicht verwendet wurde.
                val itemId = a.note?.takeIf { it.startsWith("OPEN_ITEM:") }
                    ?.substringAfter("OPEN_ITEM:") ?: return
                // A credit item that can no longer be found is skipped.
                val item = db.accountingQueries.selectOpenItemById(itemId).executeAsOneOrNull() ?: return
                // Any use of the credit, even partial, aborts the whole unmatch, and no allocation
                // of this transaction is undone.
                if (!item.paid_amount.isZero)
                    abort(
                        "Aufheben nicht möglich.",
                        "Das Kundenguthaben aus diesem Umsatz wurde bereits (teilweise) verwendet.",
                        "Zuerst die Verwendung des Guthabens aufheben.",
                    )
                // An unused credit is cancelled through OpenItemService.
                OpenItemService.cancel(db, item.id, now)
            }
            else -> Unit
        }
    }

    // ---------------------------------------------------------------- intern

    private fun MoneyOf(cents: Long): Money = MoneyCentsAdapter.decode(cents)

    /**
     * The return type Nothing lets callers use abort after the elvis operator and in if branches
     * without an else value.
     */
    private fun abort(what: String, why: String, action: String, details: String? = null): Nothing =
        throw MatchAbort(AppError(what, why, action, false, details))

    /**
     * targetType is what goes into the audit list and can differ from the stored target_type
     * (RECEIPT compared with EXPENSE).
     */
    private data class Applied(val allocationId: String, val entryId: String?, val targetType: String)

    /**
     * Built once per confirmMatch and shared by every spec, follow-up specs included.
     */
    private class Ctx(
        val db: JalleTixDatabase,
        val tx: Bank_transaction,
        val ledgerId: String?,
        val incoming: Boolean,
        val now: Instant,
        val profile: String,
    )
}
