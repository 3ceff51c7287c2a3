package de.jalletix.domain.accounting

import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Money
import de.jalletix.data.Journal_entry
import de.jalletix.data.Journal_entry_line
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.audit.CanonicalJson
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The posting engine: [createDraft] → [finalize] → [reverse].
 *
 * Every posting is a balanced journal entry. Once an entry is finalized nothing
 * alters its lines, and a wrong booking is corrected by a reversing entry, never
 * by an UPDATE (GoBD immutability).
 */
public object JournalService {

    /**
     * Resolve the account bound to [role] for [companyId].
     *
     * Failure is explicit: [AccountResolutionException] carries the missing role
     * and the company.
     */
    public fun resolveAccount(
        db: JalleTixDatabase,
        companyId: String,
        role: AccountRole,
    ): String = db.accountingQueries.selectAccountsByRole(companyId, role.name)
        .executeAsList()
        .firstOrNull()
        ?.id
        ?: throw AccountResolutionException(role, companyId)

    /**
     * This pairs the input line with its resolved account and the tax code id that will be stored
     * with it.
     */
    private data class ResolvedLine(
        val line: PostingLine,
        val accountId: String,
        val taxCodeId: String?,
    )

    /**
     * Resolve one posting line to a concrete account.
     *
     * Lines with an explicit account keep it; plain lines resolve their
     * [PostingLine.accountRole]. VAT lines are rule-driven: the tax code decides
     * the tax/base account and its validity window is checked against [taxDate];
     * an explicit role on a tax leg may not contradict the code. A rate that does
     * not match an explicitly given tax code signals [UnknownTaxRateException].
     */
    private fun resolveLine(
        db: JalleTixDatabase,
        companyId: String,
        taxDate: LocalDate,
        line: PostingLine,
    ): ResolvedLine {
        // An explicit accountId skips role, VAT and tax code resolution entirely. taxCodeId is
        // kept as given, without the lookups below.
        line.accountId?.let { return ResolvedLine(line, it, line.taxCodeId) }
        val vat = line.vat ?: run {
            // A line with neither an accountId nor vat must carry a role. Otherwise checkNotNull
            // throws IllegalStateException.
            val role = checkNotNull(line.accountRole)
            return ResolvedLine(line, resolveAccount(db, companyId, role), line.taxCodeId)
        }
        val code = vat.taxCodeId?.let { id ->
            val c = db.accountingQueries.selectTaxCodeById(id).executeAsOneOrNull()
                ?: throw TaxCodeResolutionException("tax code $id not found")
            if (c.company_id != companyId) {
                throw TaxCodeResolutionException("tax code $id belongs to another company")
            }
            // The window is inclusive at both ends. A null valid_to means the code has no end
            // date.
            val effective = c.valid_from <= taxDate && (c.valid_to == null || c.valid_to!! >= taxDate)
            if (!effective) {
                throw TaxCodeResolutionException(
                    "tax code ${c.code} (${c.valid_from}..${c.valid_to}) is not effective on $taxDate",
                )
            }
            // An explicitly named code must carry exactly the line's rate. The code is not swapped
            // for another one that would match.
            if (c.rate != vat.rate) {
                throw UnknownTaxRateException(vat.rate, taxDate, listOf(c.code))
            }
            c
        } ?: TaxCodeRegistry.resolveByRate(db, companyId, vat.candidateCodes, vat.rate, taxDate)
        val roleName = when (vat.leg) {
            VatLeg.TAX -> code.account_role
            VatLeg.BASE -> code.base_account_role
        }
        val explicit = line.accountRole
        val account = if (vat.leg == VatLeg.TAX) {
            // valueOf throws IllegalArgumentException if the stored role name is not an
            // AccountRole constant.
            val taxRole = roleName?.let { AccountRole.valueOf(it) }
                ?: throw TaxCodeResolutionException("tax code ${code.code} defines no tax account")
            if (explicit != null && explicit != taxRole) {
                throw TaxCodeResolutionException(
                    "line role $explicit contradicts tax code ${code.code} ($taxRole)",
                )
            }
            taxRole
        } else {
            // An explicit role on the line wins; otherwise the code's base role
            // is used, and without one the line needs an explicit role.
            explicit ?: roleName?.let { AccountRole.valueOf(it) }
                ?: throw TaxCodeResolutionException(
                    "tax code ${code.code} defines no revenue account - the line needs an explicit role",
                )
        }
        // The resolved code's id replaces line.taxCodeId, so rate-chosen codes are recorded on the
        // line.
        return ResolvedLine(line, resolveAccount(db, companyId, account), code.id)
    }

    /**
     * Empty placeholder lines (zero debit and zero credit) are dropped. Every line
     * must be non-negative and carry either a debit or a credit; at least two real
     * lines, all in one currency, are required and debit must equal credit.
     * Returns the real lines.
     */
    private fun validateBalanced(lines: List<PostingLine>): List<PostingLine> {
        for (line in lines) {
            require(!line.debit.isNegative && !line.credit.isNegative) {
                "negative amounts are not allowed on a journal line (use the other side)"
            }
            require(line.debit.isZero || line.credit.isZero) {
                "a journal line carries either a debit or a credit, not both"
            }
        }
        // All-zero lines pass the loop above, because both sides are zero, and are dropped only
        // here. A list that is only placeholders fails the size check.
        val effective = lines.filterNot { it.debit.isZero && it.credit.isZero }
        require(effective.size >= 2) { "a journal entry needs at least 2 lines, got ${effective.size}" }

        // The currency comes from the non-zero side of the first real line. The check below
        // compares both sides of every line, so the zero side must carry that currency too.
        val currency = effective.first().let { if (!it.debit.isZero) it.debit.currency else it.credit.currency }
        require(effective.all { it.debit.currency == currency && it.credit.currency == currency }) {
            "all lines must use $currency"
        }

        val totalDebit = effective.fold(Money.zero(currency)) { acc, l -> acc + l.debit }
        val totalCredit = effective.fold(Money.zero(currency)) { acc, l -> acc + l.credit }
        // Example: debits 100.00 and 19.00 against one credit of 119.00 balance; 100.00 against
        // 119.00 throws.
        if (totalDebit != totalCredit) throw UnbalancedEntryException(totalDebit, totalCredit)
        return effective
    }

    private fun writeLines(
        db: JalleTixDatabase,
        entryId: String,
        resolved: List<ResolvedLine>,
    ) {
        db.accountingQueries.apply {
            resolved.forEachIndexed { index, r ->
                val line = r.line
                insertJournalEntryLine(
                    id = IdGenerator.newId(),
                    entryId = entryId,
                    position = (index + 1).toLong(),
                    accountId = r.accountId,
                    counterAccountId = null,
                    debit = line.debit,
                    credit = line.credit,
                    taxCodeId = r.taxCodeId,
                    partnerType = line.partnerType?.name,
                    partnerId = line.partnerId,
                    documentReferenceType = line.documentReferenceType?.name,
                    documentReferenceId = line.documentReferenceId,
                )
            }
        }
    }

    /**
     * Create a DRAFT booking (Entwurf). The lines are validated up front; VAT lines
     * are resolved rule-driven against [documentDate] and the entry is created
     * complete or the transaction rolls back.
     */
    public fun createDraft(
        db: JalleTixDatabase,
        companyId: String,
        bookingDate: LocalDate,
        documentDate: LocalDate,
        description: String,
        lines: List<PostingLine>,
        reference: String? = null,
        sourceEntityType: String? = null,
        sourceEntityId: String? = null,
        now: Instant,
    ): String {
        // Validation runs before the transaction opens, so malformed input throws without touching
        // the database. Account and tax code lookups happen inside it.
        val effective = validateBalanced(lines)
        return TransactionRunner.runAtomic(db) {
            // VAT lines are resolved against the document date, not the booking date. That date
            // decides which tax code validity window applies.
            val resolved = effective.map { resolveLine(db, companyId, documentDate, it) }
            val entryId = IdGenerator.newId()
            // The currency is derived with the same rule as in validateBalanced, from the first
            // real line.
            val currency = effective.first()
                .let { if (!it.debit.isZero) it.debit.currency else it.credit.currency }
            db.accountingQueries.insertJournalEntry(
                id = entryId,
                companyId = companyId,
                bookingDate = bookingDate,
                documentDate = documentDate,
                description = description,
                reference = reference,
                sourceEntityType = sourceEntityType,
                sourceEntityId = sourceEntityId,
                status = "DRAFT",
                currency = currency.isoCode,
                reversesEntryId = null,
                createdAt = now,
                finalizedAt = null,
                hash = null,
            )
            writeLines(db, entryId, resolved)
            entryId
        }
    }

    /**
     * Replace the lines and header of an existing DRAFT booking (Entwurf, changeable
     * until [finalize]). Only `DRAFT` entries may be edited — a `FINAL` booking is
     * immutable and must be corrected by a reversing entry (GoBD). VAT lines are
     * resolved rule-driven again against [documentDate] (entry + lines are replaced
     * atomically or rolled back). Cross-company access and a non-`DRAFT` status are
     * rejected explicitly.
     */
    public fun updateDraft(
        db: JalleTixDatabase,
        companyId: String,
        entryId: String,
        bookingDate: LocalDate,
        documentDate: LocalDate,
        description: String,
        lines: List<PostingLine>,
        reference: String? = null,
    ) {
        val effective = validateBalanced(lines)
        TransactionRunner.runAtomic(db) {
            val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
                ?: throw JournalStateException("journal_entry $entryId does not exist")
            // Existence is checked before ownership. A missing entry gives JournalStateException,
            // another company's entry gives CompanyMismatchException.
            if (entry.company_id != companyId) throw CompanyMismatchException(entryId, companyId)
            if (entry.status != "DRAFT") {
                throw JournalStateException(
                    "journal_entry $entryId is ${entry.status}, not DRAFT - use reverse() instead",
                )
            }
            val resolved = effective.map { resolveLine(db, companyId, documentDate, it) }
            // Old lines are removed before the new ones are written. A failure later in the block
            // rolls back both the deletion and the inserts.
            db.accountingQueries.deleteJournalEntryLinesByEntry(entryId)
            writeLines(db, entryId, resolved)
            val updated = db.accountingQueries.updateJournalEntryDraftHeader(
                bookingDate = bookingDate,
                documentDate = documentDate,
                description = description,
                reference = reference,
                id = entryId,
            ).value
            // Any count other than exactly one row aborts the transaction. The lines rewritten
            // above are then rolled back as well.
            if (updated != 1L) {
                throw JournalStateException(
                    "journal_entry $entryId could not be updated (concurrently changed)",
                )
            }
        }
    }

    /**
     * Remove a DRAFT booking (Entwurf) including its lines — explicit and auditable
     * (a DELETE_DRAFT audit event). Only DRAFT entries can be deleted: a FINAL
     * booking is immutable (GoBD) and is corrected by a reversing entry. Deleting
     * an already-absent entry is a no-op (idempotent).
     */
    public fun deleteDraft(
        db: JalleTixDatabase,
        companyId: String,
        entryId: String,
        profile: String = "local",
        now: Instant = Clock.System.now(),
    ) {
        TransactionRunner.runAtomic<Unit>(db) {
            val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
                ?: return@runAtomic // already gone - idempotent
            if (entry.company_id != companyId) throw CompanyMismatchException(entryId, companyId)
            if (entry.status != "DRAFT") {
                throw JournalStateException(
                    "journal_entry $entryId is ${entry.status}, not DRAFT",
                )
            }
            // Lines are removed before their entry, so no line is left referring to a deleted
            // header.
            db.accountingQueries.deleteJournalEntryLinesByEntry(entryId)
            db.accountingQueries.deleteJournalEntry(entryId)
            // The audit event is appended in the same transaction as the deletes, so both persist
            // or neither does.
            AuditLog.append(
                db, companyId, profile,
                entityType = "JOURNAL_ENTRY",
                entityId = entryId,
                operation = AuditOperation.DELETE_DRAFT,
                now = now,
            )
        }
    }

    // --- Manual bookings ---------------------------------------------------------
    // Account-resolved lines (no role indirection); the role-based [PostingLine]
    // contract is used by the other posting paths.

    /** One manually bookable line: a concrete account, optionally a tax code. */
    public data class ManualLine(
        val accountId: String,
        val debit: Money,
        val credit: Money,
        val taxCodeId: String? = null,
        val partnerType: PartnerType? = null,
        val partnerId: String? = null,
    )

    /**
     * These rules are the same as in validateBalanced, applied to ManualLine. A change to one
     * should be made to both.
     */
    private fun validateManualBalanced(lines: List<ManualLine>): List<ManualLine> {
        for (line in lines) {
            require(!line.debit.isNegative && !line.credit.isNegative) {
                "negative amounts are not allowed on a journal line (use the other side)"
            }
            require(line.debit.isZero || line.credit.isZero) {
                "a journal line carries either a debit or a credit, not both"
            }
        }
        val effective = lines.filterNot { it.debit.isZero && it.credit.isZero }
        require(effective.size >= 2) { "a journal entry needs at least 2 lines, got ${effective.size}" }
        val currency = effective.first().let { if (!it.debit.isZero) it.debit.currency else it.credit.currency }
        require(effective.all { it.debit.currency == currency && it.credit.currency == currency }) {
            "all lines must use $currency"
        }
        val totalDebit = effective.fold(Money.zero(currency)) { acc, l -> acc + l.debit }
        val totalCredit = effective.fold(Money.zero(currency)) { acc, l -> acc + l.credit }
        if (totalDebit != totalCredit) throw UnbalancedEntryException(totalDebit, totalCredit)
        return effective
    }

    /**
     * Every line's account must exist, belong to this company and be ACTIVE;
     * tax codes (when set) must exist and belong to this company. The inline
     * message speaks of the account, not of journals.
     */
    private fun validateManualAccounts(
        db: JalleTixDatabase,
        companyId: String,
        lines: List<ManualLine>,
    ) {
        for (line in lines) {
            val account = db.accountingQueries.selectAccountById(line.accountId).executeAsOneOrNull()
                ?: throw JournalStateException("account ${line.accountId} does not exist")
            if (account.company_id != companyId) throw CompanyMismatchException(line.accountId, companyId)
            // The message is in German for direct display, unlike the other messages here.
            if (!account.active) {
                throw JournalStateException(
                    "Das Konto ${account.number} ${account.name} ist inaktiv und kann nicht bebucht werden.",
                )
            }
            // A manual tax code is checked only for existence and company. Its validity window and
            // rate are not checked, unlike resolveLine.
            line.taxCodeId?.let { codeId ->
                val code = db.accountingQueries.selectTaxCodeById(codeId).executeAsOneOrNull()
                    ?: throw TaxCodeResolutionException("tax code $codeId not found")
                if (code.company_id != companyId) {
                    throw TaxCodeResolutionException("tax code $codeId belongs to another company")
                }
            }
        }
    }

    private fun writeManualLines(
        db: JalleTixDatabase,
        entryId: String,
        lines: List<ManualLine>,
    ) {
        lines.forEachIndexed { index, line ->
            db.accountingQueries.insertJournalEntryLine(
                id = IdGenerator.newId(),
                entryId = entryId,
                position = (index + 1).toLong(),
                accountId = line.accountId,
                counterAccountId = null,
                debit = line.debit,
                credit = line.credit,
                taxCodeId = line.taxCodeId,
                partnerType = line.partnerType?.name,
                partnerId = line.partnerId,
                documentReferenceType = null,
                documentReferenceId = null,
            )
        }
    }

    /** Create a DRAFT booking from explicit account lines (Entwurf, changeable). */
    public fun createManualDraft(
        db: JalleTixDatabase,
        companyId: String,
        bookingDate: LocalDate,
        documentDate: LocalDate,
        description: String,
        lines: List<ManualLine>,
        reference: String? = null,
        now: Instant,
    ): String {
        val effective = validateManualBalanced(lines)
        // Only the filtered lines are checked, so the account of a dropped all-zero line is never
        // looked up.
        validateManualAccounts(db, companyId, effective)
        val currency = effective.first()
            .let { if (!it.debit.isZero) it.debit.currency else it.credit.currency }
        return TransactionRunner.runAtomic(db) {
            val entryId = IdGenerator.newId()
            db.accountingQueries.insertJournalEntry(
                id = entryId,
                companyId = companyId,
                bookingDate = bookingDate,
                documentDate = documentDate,
                description = description,
                reference = reference,
                sourceEntityType = null,
                sourceEntityId = null,
                status = "DRAFT",
                currency = currency.isoCode,
                reversesEntryId = null,
                createdAt = now,
                finalizedAt = null,
                hash = null,
            )
            writeManualLines(db, entryId, effective)
            entryId
        }
    }

    /** Replace the lines and header of a DRAFT booking with account-resolved lines. */
    public fun updateManualDraft(
        db: JalleTixDatabase,
        companyId: String,
        entryId: String,
        bookingDate: LocalDate,
        documentDate: LocalDate,
        description: String,
        lines: List<ManualLine>,
        reference: String? = null,
    ) {
        val effective = validateManualBalanced(lines)
        validateManualAccounts(db, companyId, effective)
        TransactionRunner.runAtomic(db) {
            val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
                ?: throw JournalStateException("journal_entry $entryId does not exist")
            if (entry.company_id != companyId) throw CompanyMismatchException(entryId, companyId)
            if (entry.status != "DRAFT") {
                throw JournalStateException(
                    "journal_entry $entryId is ${entry.status}, not DRAFT - use reverse() instead",
                )
            }
            db.accountingQueries.deleteJournalEntryLinesByEntry(entryId)
            writeManualLines(db, entryId, effective)
            val updated = db.accountingQueries.updateJournalEntryDraftHeader(
                bookingDate = bookingDate,
                documentDate = documentDate,
                description = description,
                reference = reference,
                id = entryId,
            ).value
            if (updated != 1L) {
                throw JournalStateException(
                    "journal_entry $entryId could not be updated (concurrently changed)",
                )
            }
        }
    }

    /**
     * Finalize a DRAFT booking (Entwurf uebernehmen). This step re-checks
     * debit = credit on the stored lines; it alters no line — it only stamps
     * `FINAL`, `finalized_at` and the hash. An unbalanced or non-DRAFT booking is
     * rejected explicitly.
     *
     * The hash is SHA-256 over a canonical JSON of the stored entry+lines (see
     * [computeHash]); integrity can be verified with [verifyEntryHash].
     */
    public fun finalize(
        db: JalleTixDatabase,
        entryId: String,
        companyId: String,
        profile: String,
        now: Instant,
    ): String {
        // Finalization and its audit event share one transaction, so no FINAL entry exists without
        // a FINALIZE_BOOKING record.
        return TransactionRunner.runAtomic(db) {
            val hash = finalizeInTransaction(db, entryId, companyId, now)
            AuditLog.append(
                db, companyId, profile,
                entityType = "JOURNAL_ENTRY",
                entityId = entryId,
                operation = AuditOperation.FINALIZE_BOOKING,
                now = now,
                newStateHash = hash,
            )
            hash
        }
    }

    /**
     * The in-transaction body of [finalize], callable from within another
     * `TransactionRunner.runAtomic` block (the reversal path).
     */
    private fun finalizeInTransaction(
        db: JalleTixDatabase,
        entryId: String,
        companyId: String,
        now: Instant,
    ): String {
        val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
            ?: throw JournalStateException("journal_entry $entryId does not exist")
        if (entry.company_id != companyId) throw CompanyMismatchException(entryId, companyId)
        if (entry.status != "DRAFT") {
            throw JournalStateException("journal_entry $entryId is already ${entry.status}")
        }

        val totals = db.accountingQueries.selectEntryTotalsCents(entryId).executeAsOne()
        val currency = CurrencyCode.entries.firstOrNull { it.isoCode == entry.currency }
            ?: throw JournalStateException("unsupported currency ${entry.currency}")
        // With no lines the sums come back null and count as zero. The line_count < 2 test then
        // rejects the entry. Decoded amounts are rewrapped in the entry's stored currency.
        val debit = Money.of(MoneyCentsAdapter.decode(totals.total_debit ?: 0L).amount, currency)
        val credit = Money.of(MoneyCentsAdapter.decode(totals.total_credit ?: 0L).amount, currency)
        // This re-checks the lines as stored, not the caller's input, so an entry changed since
        // validation is still caught.
        if (totals.line_count < 2 || debit != credit) throw UnbalancedEntryException(debit, credit)

        // Defensive gate: a DRAFT must never reference inactive or another company's accounts.
        val invalidAccounts = db.accountingQueries
            .countInvalidAccountLines(entryId, companyId).executeAsOne()
        if (invalidAccounts > 0) {
            throw JournalStateException(
                "journal_entry $entryId uses $invalidAccounts inactive or foreign account line(s)",
            )
        }

        val lines = db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
        // The hash includes now as finalizedAt, and the same value is stored in finalized_at.
        // verifyEntryHash recomputes from the stored value, so it only matches if the Instant
        // reads back with an identical toString().
        val hash = computeHash(entry, lines, now)
        val updated = db.accountingQueries
            .finalizeJournalEntry(finalizedAt = now, hash = hash, id = entryId).value
        // Any count other than one row means the entry changed between the reads above and this
        // update.
        if (updated != 1L) {
            throw JournalStateException("journal_entry $entryId could not be finalized (concurrently changed)")
        }
        return hash
    }

    /**
     * Convenience: create a DRAFT and finalize it in one atomic step; returns the
     * new entry id. Throws without persisting anything when the lines are
     * unbalanced.
     */
    public fun postAndFinalize(
        db: JalleTixDatabase,
        companyId: String,
        bookingDate: LocalDate,
        documentDate: LocalDate,
        description: String,
        lines: List<PostingLine>,
        profile: String,
        now: Instant,
        reference: String? = null,
        sourceEntityType: String? = null,
        sourceEntityId: String? = null,
    ): String = TransactionRunner.runAtomic(db) {
        // createDraft and finalize each open their own runAtomic block inside this one. The outer
        // block spans both, so a finalize failure also unwinds the draft.
        val entryId = createDraft(
            db, companyId, bookingDate, documentDate, description, lines,
            reference, sourceEntityType, sourceEntityId, now,
        )
        finalize(db, entryId, companyId, profile, now)
        entryId
    }

    /**
     * Reverse a FINAL booking by posting a mirrored, linked storno entry
     * (debit/credit swapped, `reverses_entry_id` set, booked on [reversalDate]).
     * The original is never modified except its status flag flipping to
     * `REVERSED` — its lines stay intact. Two immutable entries remain; the
     * correction is fully traceable.
     */
    public fun reverse(
        db: JalleTixDatabase,
        companyId: String,
        originalEntryId: String,
        profile: String,
        reversalDate: LocalDate,
        now: Instant,
        reason: String? = null,
    ): String = TransactionRunner.runAtomic(db) {
        val original = db.accountingQueries.selectJournalEntryById(originalEntryId).executeAsOneOrNull()
            ?: throw JournalStateException("journal_entry $originalEntryId does not exist")
        if (original.company_id != companyId) throw CompanyMismatchException(originalEntryId, companyId)
        // An entry can be reversed only once: after this call it is REVERSED, not FINAL. The
        // storno itself is FINAL, so it can be reversed in turn. check() throws
        // IllegalStateException, not JournalStateException.
        check(original.status == "FINAL") {
            "only a FINAL journal_entry can be reversed (was ${original.status})"
        }

        val originalLines = db.accountingQueries.selectLinesByEntry(originalEntryId).executeAsList()
        val newEntryId = IdGenerator.newId()
        // Example: description "Miete" with reason "Fehlbuchung" becomes "Storno: Miete
        // (Fehlbuchung)". Without a reason it is "Storno: Miete".
        val description = "Storno: ${original.description}" + (reason?.let { " ($it)" } ?: "")

        db.accountingQueries.insertJournalEntry(
            id = newEntryId,
            companyId = companyId,
            bookingDate = reversalDate,
            documentDate = reversalDate,
            description = description,
            reference = original.reference,
            sourceEntityType = original.source_entity_type,
            sourceEntityId = original.source_entity_id,
            status = "DRAFT",
            currency = original.currency,
            reversesEntryId = originalEntryId,
            createdAt = now,
            finalizedAt = null,
            hash = null,
        )

        // Positions are renumbered from the order selectLinesByEntry returns. Debit and credit are
        // swapped, and the storno balances because the original did.
        originalLines.forEachIndexed { index, line ->
            db.accountingQueries.insertJournalEntryLine(
                id = IdGenerator.newId(),
                entryId = newEntryId,
                position = (index + 1).toLong(),
                accountId = line.account_id,
                counterAccountId = line.counter_account_id,
                // Mirrored: the reversal swaps every debit and credit side.
                debit = line.credit,
                credit = line.debit,
                taxCodeId = line.tax_code_id,
                partnerType = line.partner_type,
                partnerId = line.partner_id,
                documentReferenceType = line.document_reference_type,
                documentReferenceId = line.document_reference_id,
            )
        }

        // The storno is inserted as DRAFT and then goes through the same finalize body. It gets
        // the same balance, account and hash checks, and it ends up FINAL. No separate
        // FINALIZE_BOOKING event is written; the REVERSE_BOOKING event below carries its hash.
        val hash = finalizeInTransaction(db, newEntryId, companyId, now)

        // The original is flagged only after the storno is final. A count other than 1 throws, and
        // the throw unwinds the storno entry and its lines with the rest of the transaction.
        val flipped = db.accountingQueries.reverseJournalEntry(originalEntryId).value
        if (flipped != 1L) {
            throw JournalStateException("journal_entry $originalEntryId could not be marked REVERSED")
        }
        AuditLog.append(
            db, companyId, profile,
            entityType = "JOURNAL_ENTRY",
            entityId = originalEntryId,
            operation = AuditOperation.REVERSE_BOOKING,
            now = now,
            newStateHash = hash,
            metadataJson = """{"reversalEntryId":"$newEntryId"}""",
        )
        newEntryId
    }

    /**
     * The company's journal, optionally bounded to a period and a status (the
     * archive view). Returns headers; load lines per entry via
     * [de.jalletix.data.AccountingQueries.selectLinesByEntry].
     */
    public fun queryJournal(
        db: JalleTixDatabase,
        companyId: String,
        fromDate: LocalDate? = null,
        toDate: LocalDate? = null,
        status: String? = null,
        limit: Long = 50,
        offset: Long = 0,
    ): List<Journal_entry> = db.accountingQueries
        .selectJournalEntriesByCompany(companyId, fromDate, toDate, status, limit, offset)
        .executeAsList()

    /**
     * One keyset page of the journal. [after] is the (booking_date, id) of the last
     * row of the previous page; `null` starts at the first page. The four query
     * shapes cover status filtering x position independently.
     */
    public fun journalPage(
        db: JalleTixDatabase,
        companyId: String,
        after: JournalCursor? = null,
        status: String? = null,
        limit: Long = 50,
    ): List<Journal_entry> {
        val q = db.accountingQueries
        return when {
            // Four branches cover the null and non-null combinations of status and cursor. after!!
            // is reached only once the null-cursor case is handled.
            status == null && after == null -> q.selectJournalEntriesPageFirst(companyId, limit)
            status == null -> q.selectJournalEntriesPageAfter(
                companyId, after!!.bookingDate, after.entryId, limit,
            )
            after == null -> q.selectJournalEntriesByStatusPageFirst(companyId, status, limit)
            else -> q.selectJournalEntriesByStatusPageAfter(
                companyId, status, after.bookingDate, after.entryId, limit,
            )
        }.executeAsList()
    }

    /** Exact row count of the (optionally status- and period-filtered) journal. */
    public fun countJournal(
        db: JalleTixDatabase,
        companyId: String,
        fromDate: LocalDate? = null,
        toDate: LocalDate? = null,
        status: String? = null,
    ): Long = db.accountingQueries
        .countJournalEntriesByCompany(companyId, fromDate, toDate, status)
        .executeAsOne()

    /**
     * One keyset page of the journal filtered by
     * [de.jalletix.domain.accounting.JournalFilter], same cursor contract as
     * [journalPage]. A blank document query counts as no filter.
     */
    public fun filteredPage(
        db: JalleTixDatabase,
        companyId: String,
        filter: JournalFilter,
        after: JournalCursor? = null,
        limit: Long = 50,
    ): List<Journal_entry> = db.accountingQueries.selectJournalPageFiltered(
        companyId = companyId,
        fromDate = filter.fromDate,
        toDate = filter.toDate,
        status = filter.status,
        reviewedOnly = filter.reviewedOnly,
        documentQuery = filter.documentQuery?.takeIf { it.isNotBlank() },
        accountId = filter.accountId,
        taxCodeId = filter.taxCodeId,
        partnerType = filter.partnerType?.name,
        partnerId = filter.partnerId,
        minAmountCents = filter.minAmount?.let { MoneyCentsAdapter.encode(it) },
        maxAmountCents = filter.maxAmount?.let { MoneyCentsAdapter.encode(it) },
        afterBookingDate = after?.bookingDate,
        afterId = after?.entryId,
        limit = limit,
    ).executeAsList()

    /**
     * One SQL-sorted page of the filtered journal. Works with OFFSET paging — the
     * keyset cursor only serves the date order.
     */
    public fun sortedPage(
        db: JalleTixDatabase,
        companyId: String,
        filter: JournalFilter,
        sort: de.jalletix.domain.accounting.JournalSortKey,
        ascending: Boolean,
        offset: Long = 0,
        limit: Long = 50,
    ): List<Journal_entry> = db.accountingQueries.selectJournalPageFilteredSorted(
        companyId = companyId,
        fromDate = filter.fromDate,
        toDate = filter.toDate,
        status = filter.status,
        reviewedOnly = filter.reviewedOnly,
        documentQuery = filter.documentQuery?.takeIf { it.isNotBlank() },
        accountId = filter.accountId,
        taxCodeId = filter.taxCodeId,
        partnerType = filter.partnerType?.name,
        partnerId = filter.partnerId,
        minAmountCents = filter.minAmount?.let { MoneyCentsAdapter.encode(it) },
        maxAmountCents = filter.maxAmount?.let { MoneyCentsAdapter.encode(it) },
        sortKey = sort.name,
        ascending = if (ascending) 1L else 0L,
        limit = limit,
        offset = offset,
    ).executeAsList()

    /** Exact row count of the filtered journal. */
    public fun filteredCount(
        db: JalleTixDatabase,
        companyId: String,
        filter: JournalFilter,
    ): Long = db.accountingQueries.countJournalFiltered(
        companyId = companyId,
        fromDate = filter.fromDate,
        toDate = filter.toDate,
        status = filter.status,
        reviewedOnly = filter.reviewedOnly,
        documentQuery = filter.documentQuery?.takeIf { it.isNotBlank() },
        accountId = filter.accountId,
        taxCodeId = filter.taxCodeId,
        partnerType = filter.partnerType?.name,
        partnerId = filter.partnerId,
        minAmountCents = filter.minAmount?.let { MoneyCentsAdapter.encode(it) },
        maxAmountCents = filter.maxAmount?.let { MoneyCentsAdapter.encode(it) },
    ).executeAsOne()

    /** Total debits and credits of the entries matching [filter] across ALL pages. */
    public fun filteredTotals(
        db: JalleTixDatabase,
        companyId: String,
        filter: JournalFilter,
        currency: CurrencyCode = CurrencyCode.EUR,
    ): Pair<Money, Money> {
        val row = db.accountingQueries.selectJournalFilteredTotalsCents(
            companyId = companyId,
            fromDate = filter.fromDate,
            toDate = filter.toDate,
            status = filter.status,
            reviewedOnly = filter.reviewedOnly,
            documentQuery = filter.documentQuery?.takeIf { it.isNotBlank() },
            accountId = filter.accountId,
            taxCodeId = filter.taxCodeId,
            partnerType = filter.partnerType?.name,
            partnerId = filter.partnerId,
            minAmountCents = filter.minAmount?.let { MoneyCentsAdapter.encode(it) },
            maxAmountCents = filter.maxAmount?.let { MoneyCentsAdapter.encode(it) },
        ).executeAsOne()
        // Both totals are wrapped in the given currency, whatever currency the matching entries
        // were stored in.
        return Money.of(MoneyCentsAdapter.decode(row.total_debit).amount, currency) to
            Money.of(MoneyCentsAdapter.decode(row.total_credit).amount, currency)
    }

    /**
     * Set or clear the "reviewed" flag on several entries of [companyId]
     * (Sammelbearbeitung). An empty list is a no-op.
     */
    public fun markReviewed(
        db: JalleTixDatabase,
        companyId: String,
        entryIds: List<String>,
        reviewed: Boolean,
    ) {
        // An empty id list returns before any update is issued.
        if (entryIds.isEmpty()) return
        db.accountingQueries.updateJournalEntriesReviewed(
            reviewed = reviewed,
            id = entryIds,
            companyId = companyId,
        )
    }

    /** One keyset page of a single account's entries (Kontenauszug). */
    public fun journalEntriesForAccount(
        db: JalleTixDatabase,
        companyId: String,
        accountId: String,
        after: JournalCursor? = null,
        limit: Long = 50,
    ): List<Journal_entry> = if (after == null) {
        db.accountingQueries.selectJournalEntriesForAccountPageFirst(companyId, accountId, limit)
    } else {
        db.accountingQueries.selectJournalEntriesForAccountPageAfter(
            companyId, accountId, after.bookingDate, after.entryId, limit,
        )
    }.executeAsList()

    /**
     * The journal entries derived from one source artifact — the source-level leg
     * of the audit trail.
     */
    public fun journalEntriesForSource(
        db: JalleTixDatabase,
        sourceEntityType: String,
        sourceEntityId: String,
    ): List<Journal_entry> = db.accountingQueries
        .selectJournalEntriesBySource(sourceEntityType, sourceEntityId)
        .executeAsList()

    /** Ledger balance of [accountId] for [companyId]. */
    public fun accountLedgerBalance(
        db: JalleTixDatabase,
        companyId: String,
        accountId: String,
    ): Money {
        val cents = db.accountingQueries.selectAccountLedgerBalanceCents(companyId, accountId)
            .executeAsOne()
        return MoneyCentsAdapter.decode(cents)
    }

    /**
     * Recompute an entry's hash from its stored data and compare. An alteration of
     * any finalized line changes the hash and is detected here. Missing or
     * unfinalized entries yield `false`.
     */
    public fun verifyEntryHash(db: JalleTixDatabase, entryId: String): Boolean {
        val entry = db.accountingQueries.selectJournalEntryById(entryId).executeAsOneOrNull()
            ?: return false
        // A DRAFT has no finalized_at and therefore no hash to verify.
        val finalizedAt = entry.finalized_at ?: return false
        val lines = db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
        return computeHash(entry, lines, finalizedAt) == entry.hash
    }

    internal fun computeHash(
        entry: Journal_entry,
        lines: List<Journal_entry_line>,
        finalizedAt: Instant,
    ): String = Sha256.hashHex(
        CanonicalJson.obj {
            // The hash covers the header fields listed here plus the lines, but not status or the
            // reviewed flag. That is why flipping an entry to REVERSED or calling markReviewed
            // leaves verifyEntryHash true. Renaming, reordering or adding a field changes every
            // hash, so stored entries would stop verifying.
            string("id", entry.id)
            string("companyId", entry.company_id)
            string("bookingDate", entry.booking_date.toString())
            string("documentDate", entry.document_date.toString())
            string("description", entry.description)
            string("reference", entry.reference)
            string("sourceEntityType", entry.source_entity_type)
            string("sourceEntityId", entry.source_entity_id)
            string("currency", entry.currency)
            string("reversesEntryId", entry.reverses_entry_id)
            string("finalizedAt", finalizedAt.toString())
            beginArray("lines")
            // Lines are sorted by position so the hash does not depend on the order the query
            // returns rows. Positions are 1..n, as written by writeLines, writeManualLines and
            // reverse.
            lines.sortedBy { it.position }.forEach { line ->
                beginObject()
                number("position", line.position)
                string("accountId", line.account_id)
                string("counterAccountId", line.counter_account_id)
                // Amounts are hashed as integer cents, so the hash does not depend on how Money
                // formats decimals.
                number("debitCents", MoneyCentsAdapter.encode(line.debit))
                number("creditCents", MoneyCentsAdapter.encode(line.credit))
                string("taxCodeId", line.tax_code_id)
                string("partnerType", line.partner_type)
                string("partnerId", line.partner_id)
                string("documentReferenceType", line.document_reference_type)
                string("documentReferenceId", line.document_reference_id)
                endObject()
            }
            endArray()
        },
    )
}
