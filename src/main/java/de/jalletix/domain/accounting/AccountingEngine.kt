package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate

/**
 * Pure mapping from bookkeeping events to double-entry posting lines.
 *
 * VAT lines carry no account role: the domain names only the [VatLeg], the tax rate and
 * the candidate tax codes (the [VatSpec] shape), never a tax account.
 *
 * Nothing here reads the clock or creates IDs; all identifiers are passed in.
 */
object AccountingEngine {

    /** Sales invoice: receivable against revenue plus VAT. */
    fun salesInvoice(
        customerId: String,
        salesDocumentId: String,
        taxLines: List<TaxLine>,
        grossTotal: Money,
    ): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.RECEIVABLES,
            debit = grossTotal,
            credit = Money.zero(grossTotal.currency),
            partnerType = PartnerType.CUSTOMER,
            partnerId = customerId,
            documentReferenceType = DocumentReferenceType.SALES_DOCUMENT,
            documentReferenceId = salesDocumentId,
        ),
    ) + revenueAndVatLines(taxLines, invert = false, salesDocumentId = salesDocumentId)

    /** Customer credit note: receivable credited, revenue and VAT lines reversed. */
    fun creditNote(
        customerId: String,
        salesDocumentId: String,
        taxLines: List<TaxLine>,
        grossTotal: Money,
    ): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.RECEIVABLES,
            debit = Money.zero(grossTotal.currency),
            credit = grossTotal,
            partnerType = PartnerType.CUSTOMER,
            partnerId = customerId,
            documentReferenceType = DocumentReferenceType.SALES_DOCUMENT,
            documentReferenceId = salesDocumentId,
        ),
    ) + revenueAndVatLines(taxLines, invert = true, salesDocumentId = salesDocumentId)

    /**
     * Revenue (BASE leg) and VAT (TAX leg) lines for sales documents, without an account
     * role. Each line carries the tax line's rate, its candidate tax codes and its
     * [TaxLine.taxCodeId] via the [VatSpec].
     */
    private fun revenueAndVatLines(
        taxLines: List<TaxLine>,
        invert: Boolean,
        salesDocumentId: String,
    ): List<PostingLine> = taxLines.flatMap { taxLine ->
        val codes = taxLine.candidateCodes()
        // Both legs use this zero, taken from the basis currency, for the empty side.
        val zero = Money.zero(taxLine.netBasis.currency)
        // Ein Segment ohne Beträge bewegt kein Konto: es liefert keine Buchungszeile.
        buildList {
            // Each leg is checked on its own, so a tax line with zero VAT but a nonzero basis
            // still yields its BASE line alone.
            if (!taxLine.netBasis.isZero) {
                add(
                    leg(invert, zero, salesDocumentId, taxLine, codes, taxLine.netBasis, VatLeg.BASE)
                )
            }
            if (!taxLine.vatAmount.isZero) {
                add(
                    leg(invert, zero, salesDocumentId, taxLine, codes, taxLine.vatAmount, VatLeg.TAX)
                )
            }
        }
    }

    /**
     * A roleless line for one VAT [leg] with its candidate [codes]. Positive amounts are
     * credited; [invert] or a negative [amount] moves the line to the debit side.
     */
    private fun leg(
        invert: Boolean,
        zero: Money,
        salesDocumentId: String,
        taxLine: TaxLine,
        codes: List<String>,
        amount: Money,
        leg: VatLeg,
    ): PostingLine {
        // An XOR of invert and sign picks the side. On an invoice (invert = false), +100 is
        // credited and -20 is debited as 20. On a credit note (invert = true), +100 is debited and
        // -20 is credited as 20.
        val isDebit = invert != amount.isNegative
        // Amounts are stored unsigned; the side alone carries the direction, so neither column
        // ever holds a negative value.
        val value = amount.abs()
        return PostingLine(
            accountRole = null,
            debit = if (isDebit) value else zero,
            credit = if (isDebit) zero else value,
            documentReferenceType = DocumentReferenceType.SALES_DOCUMENT,
            documentReferenceId = salesDocumentId,
            vat = VatSpec(
                leg = leg,
                rate = taxLine.rate,
                candidateCodes = codes,
                taxCodeId = taxLine.taxCodeId,
            ),
        )
    }

    /** Refund to the customer: receivable debited, bank credited. */
    fun customerRefund(
        customerId: String,
        salesDocumentId: String,
        amount: Money,
        bankTransactionId: String? = null,
    ): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.RECEIVABLES,
            debit = amount,
            credit = Money.zero(amount.currency),
            partnerType = PartnerType.CUSTOMER,
            partnerId = customerId,
            documentReferenceType = DocumentReferenceType.SALES_DOCUMENT,
            documentReferenceId = salesDocumentId,
        ),
        PostingLine(
            AccountRole.BANK,
            debit = Money.zero(amount.currency),
            credit = amount,
            documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
            documentReferenceId = bankTransactionId,
        ),
    )

    /** Opening balance: the bank account's starting balance against opening-balance equity. */
    fun bankOpeningBalance(amount: Money): List<PostingLine> {
        val zero = Money.zero(amount.currency)
        // Sign is turned into side below, so both lines carry the magnitude.
        val value = amount.abs()
        // Zero counts as a deposit and yields two all-zero lines. For -500 (an overdrawn account),
        // BANK is credited 500 and OPENING_BALANCE is debited 500.
        val deposit = !amount.isNegative
        return listOf(
            PostingLine(AccountRole.BANK, if (deposit) value else zero, if (deposit) zero else value),
            PostingLine(
                AccountRole.OPENING_BALANCE,
                if (deposit) zero else value,
                if (deposit) value else zero,
            ),
        )
    }

    /** Opening balance of the petty-cash account against opening-balance equity (non-negative). */
    fun cashOpeningBalance(amount: Money): List<PostingLine> {
        // Throws IllegalArgumentException on a negative amount; zero passes and yields two zero
        // lines. Unlike bankOpeningBalance, there is no side flip for cash.
        require(!amount.isNegative) { "a cash opening balance cannot be negative" }
        return listOf(
            PostingLine(AccountRole.CASH, amount, Money.zero(amount.currency)),
            PostingLine(AccountRole.OPENING_BALANCE, Money.zero(amount.currency), amount),
        )
    }

    /**
     * Umsatzsteuer-Vorauszahlung an das Finanzamt gegen das Bankkonto. [special] bucht auf
     * das Konto der Sondervorauszahlung statt auf das Vorauszahlungskonto. Negative Beträge
     * kehren die Richtung um (Erstattung).
     */
    fun vatPrepaymentPayment(
        amount: Money,
        special: Boolean = false,
        bankTransactionId: String? = null,
    ): List<PostingLine> {
        val zero = Money.zero(amount.currency)
        val value = amount.abs()
        // A negative amount is a refund: BANK is debited and the VAT account credited. For -300,
        // the VAT account is credited 300 and BANK debited 300. Zero counts as a payment.
        val payment = !amount.isNegative
        // Only the debit-side account changes; the bank leg is identical for both kinds.
        val vatAccount = if (special) AccountRole.VAT_SPECIAL_PREPAYMENT else AccountRole.VAT_PREPAYMENT
        return listOf(
            PostingLine(vatAccount, if (payment) value else zero, if (payment) zero else value),
            PostingLine(
                AccountRole.BANK,
                if (payment) zero else value,
                if (payment) value else zero,
                documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
                documentReferenceId = bankTransactionId,
            ),
        )
    }

    /** Incoming payment from the customer: bank debited, receivable credited. */
    fun customerPayment(
        customerId: String,
        salesDocumentId: String,
        amount: Money,
        bankTransactionId: String? = null,
    ): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.BANK,
            debit = amount,
            credit = Money.zero(amount.currency),
            documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
            documentReferenceId = bankTransactionId,
        ),
        PostingLine(
            AccountRole.RECEIVABLES,
            debit = Money.zero(amount.currency),
            credit = amount,
            partnerType = PartnerType.CUSTOMER,
            partnerId = customerId,
            documentReferenceType = DocumentReferenceType.SALES_DOCUMENT,
            documentReferenceId = salesDocumentId,
        ),
    )

    /**
     * The single place an input-VAT (Vorsteuer) line is built: a roleless TAX-leg
     * debit with the standard input tax codes.
     */
    private fun inputVatLine(
        vat: Money,
        vatRate: VatRate,
        documentReferenceType: DocumentReferenceType,
        documentReferenceId: String,
    ): PostingLine = PostingLine(
        accountRole = null,
        debit = vat,
        credit = Money.zero(vat.currency),
        documentReferenceType = documentReferenceType,
        documentReferenceId = documentReferenceId,
        vat = VatSpec(VatLeg.TAX, vatRate, TaxCodeRegistry.STANDARD_INPUT_CODES),
    )

    /**
     * Supplier invoice: expense plus input VAT against payables. When [vat] is zero no
     * input-VAT line is posted.
     */
    fun supplierInvoice(
        supplierId: String,
        incomingInvoiceId: String,
        expenseRole: AccountRole,
        net: Money,
        vat: Money,
        vatRate: VatRate,
        gross: Money,
    ): List<PostingLine> = buildList {
        // Lines are built in order: expense debit, optional input VAT debit, payable credit.
        add(
            PostingLine(
                expenseRole,
                net,
                Money.zero(net.currency),
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
            ),
        )
        // The entry balances only when gross equals net plus vat; this function does not check
        // that. With zero VAT, net must equal gross.
        if (!vat.isZero) {
            add(inputVatLine(vat, vatRate, DocumentReferenceType.INCOMING_INVOICE, incomingInvoiceId))
        }
        // The supplier is credited gross, the full amount owed including VAT.
        add(
            PostingLine(
                AccountRole.PAYABLES,
                Money.zero(gross.currency),
                gross,
                partnerType = PartnerType.SUPPLIER,
                partnerId = supplierId,
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
            ),
        )
    }

    /** Payment against a supplier invoice, negative for a supplier refund. */
    fun supplierPayment(
        supplierId: String,
        incomingInvoiceId: String,
        amount: Money,
        bankTransactionId: String? = null,
    ): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.PAYABLES,
            debit = amount,
            credit = Money.zero(amount.currency),
            partnerType = PartnerType.SUPPLIER,
            partnerId = supplierId,
            documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
            documentReferenceId = incomingInvoiceId,
        ),
        PostingLine(
            AccountRole.BANK,
            debit = Money.zero(amount.currency),
            credit = amount,
            documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
            documentReferenceId = bankTransactionId,
        ),
    )

    /**
     * An expense with no payable: paid from the bank at once. When [vat] is zero no
     * input-VAT line is posted.
     */
    fun expensePaidDirectly(
        expenseId: String,
        expenseRole: AccountRole,
        net: Money,
        vat: Money,
        vatRate: VatRate,
        gross: Money,
    ): List<PostingLine> = buildList {
        add(
            PostingLine(
                expenseRole,
                net,
                Money.zero(net.currency),
                documentReferenceType = DocumentReferenceType.EXPENSE,
                documentReferenceId = expenseId,
            ),
        )
        // The same zero rule and net + vat = gross balance condition as supplierInvoice apply
        // here.
        if (!vat.isZero) {
            add(inputVatLine(vat, vatRate, DocumentReferenceType.EXPENSE, expenseId))
        }
        // BANK takes the place of PAYABLES, so no partner is recorded for this expense.
        add(
            PostingLine(
                AccountRole.BANK,
                Money.zero(gross.currency),
                gross,
                documentReferenceType = DocumentReferenceType.EXPENSE,
                documentReferenceId = expenseId,
            ),
        )
    }

    /** Bank fee: bank charges against the bank account. */
    fun bankFee(amount: Money, bankTransactionId: String? = null): List<PostingLine> {
        // Without a bank transaction, both lines carry a null reference type and id.
        val ref = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION }
        return listOf(
            PostingLine(
                AccountRole.BANK_CHARGES,
                amount,
                Money.zero(amount.currency),
                documentReferenceType = ref,
                documentReferenceId = bankTransactionId,
            ),
            PostingLine(
                AccountRole.BANK,
                Money.zero(amount.currency),
                amount,
                documentReferenceType = ref,
                documentReferenceId = bankTransactionId,
            ),
        )
    }

    /** Private withdrawal: equity drawn against the bank account, nothing tax-relevant. */
    fun privateWithdrawal(amount: Money, bankTransactionId: String? = null): List<PostingLine> = listOf(
        PostingLine(AccountRole.PRIVATE_WITHDRAWAL, amount, Money.zero(amount.currency)),
        PostingLine(
            AccountRole.BANK,
            debit = Money.zero(amount.currency),
            credit = amount,
            documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
            documentReferenceId = bankTransactionId,
        ),
    )

    /**
     * Private feed-in to the bank account: equity credited, bank debited. No VAT and no
     * revenue — this is capital put into the business, the mirror of [privateWithdrawal].
     */
    fun privateDeposit(amount: Money, bankTransactionId: String? = null): List<PostingLine> = listOf(
        PostingLine(
            AccountRole.BANK,
            debit = amount,
            credit = Money.zero(amount.currency),
            documentReferenceType = bankTransactionId?.let { DocumentReferenceType.BANK_TRANSACTION },
            documentReferenceId = bankTransactionId,
        ),
        PostingLine(AccountRole.PRIVATE_DEPOSIT, Money.zero(amount.currency), amount),
    )

    /**
     * These roles fall back to EXTERNAL_SERVICES when the rate is not 19 %.
     */
    private val AUTOMATIC_13B_19_ROLES =
        setOf(AccountRole.CONSTRUCTION_SERVICES_13B, AccountRole.EU_SERVICES_13B)

    /**
     * § 13b reverse charge on the recipient's side: expense on the base leg, matching input
     * VAT, supplier payable for the net amount and the self-assessed output VAT, so the VAT
     * lines cancel each other out.
     *
     * For a rate other than 19 %, the automatic § 13b roles fall back to `EXTERNAL_SERVICES`.
     *
     * [euService] selects the EU-service output codes instead of the recipient codes. The
     * input VAT line always carries the VST_13B codes.
     */
    fun reverseChargeRecipientInvoice(
        supplierId: String,
        incomingInvoiceId: String,
        expenseRole: AccountRole,
        net: Money,
        vatRate: VatRate,
        vatCodeId: String? = null,
        euService: Boolean = false,
    ): List<PostingLine> {
        // The self-assessed VAT is derived here rather than passed in, so both TAX lines share
        // exactly one value.
        val vat = net.times(vatRate.factor())
        val rate = vatRate
        val zero = Money.zero(net.currency)
        // Die automatischen § 13b-Rollen gelten nur für 19 %; bei anderen Sätzen trägt die
        // Basiszeile die generische EXTERNAL_SERVICES-Rolle.
        val role = if (vatRate != VatRate.ofInt(19) && expenseRole in AUTOMATIC_13B_19_ROLES) {
            AccountRole.EXTERNAL_SERVICES
        } else {
            expenseRole
        }
        // These codes go on the BASE line and the output TAX line; the input TAX line gets
        // vstCodes regardless of euService.
        val outputCodes = if (euService) {
            listOf("REVERSE_CHARGE_EU_LEISTUNG_19", "REVERSE_CHARGE_EU_LEISTUNG_7")
        } else {
            listOf("REVERSE_CHARGE_RECIPIENT_19", "REVERSE_CHARGE_RECIPIENT_7")
        }
        // This list carries no vatCodeId, unlike the output lines, so the input VAT line is left
        // to the candidate codes.
        val vstCodes = listOf("VST_13B", "VST_13B_7")
        // The debits are net plus vat and the credits are net plus vat, so the entry balances. The
        // two TAX lines carry the same amount on opposite sides and cancel out, leaving only the
        // net payable to the supplier.
        return listOf(
            PostingLine(
                role,
                debit = net,
                credit = zero,
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
                vat = VatSpec(VatLeg.BASE, rate, outputCodes, vatCodeId),
            ),
            PostingLine(
                accountRole = null,
                debit = vat,
                credit = zero,
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
                vat = VatSpec(VatLeg.TAX, rate, vstCodes),
            ),
            PostingLine(
                AccountRole.PAYABLES,
                debit = zero,
                credit = net,
                partnerType = PartnerType.SUPPLIER,
                partnerId = supplierId,
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
            ),
            PostingLine(
                accountRole = null,
                debit = zero,
                credit = vat,
                documentReferenceType = DocumentReferenceType.INCOMING_INVOICE,
                documentReferenceId = incomingInvoiceId,
                vat = VatSpec(VatLeg.TAX, rate, outputCodes, vatCodeId),
            ),
        )
    }
}
