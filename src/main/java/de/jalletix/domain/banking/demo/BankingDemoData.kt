/*
 * Seeds one business bank account with three statement files for one year and then reconciles
 * their rows, so the banking screens open with matched and open transactions. seed builds every
 * booking row through plan, adds VAT remittances per statement through vatPayments, and renders
 * each statement as MT940 or camt.053 bytes. Each file goes through the same prepare and commit
 * import path as a user upload. match then finds each imported transaction and confirms an
 * allocation chosen by the row's Action. The running balance is carried from one statement to the
 * next, so the statements must be processed in list order.
 */
package de.jalletix.domain.banking.demo

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.banking.AllocationSpec
import de.jalletix.domain.banking.BankAccountInput
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.ReconciliationService
import de.jalletix.domain.banking.TransactionFilter
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.sales.demo.SalesHistoryPlan
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.UstvaCalculator
import de.jalletix.domain.tax.UstvaInterval
import kotlinx.datetime.LocalDate

/**
 * In cents, so 700_000 is 7 000,00 €; this is both the account's opening balance and the first
 * statement's opening balance.
 */
private const val OPENING_BALANCE_CENTS = 700_000L // Anfangssaldo 7.000,00 €
/**
 * Closing balance the last statement must reach; the balancing row in seed is sized so that the
 * sum of all rows lands exactly here.
 */
private const val TARGET_BALANCE_CENTS = 2_431_855L

/**
 * Banking demo dataset (order 85): two MT940 statements and one camt.053 XML file,
 * imported through the bank import service and then matched through reconciliation.
 *
 * The three files cover 01.01.–31.03., 01.04.–30.06. and 01.07.–27.09.2026; each
 * statement opens with the closing balance of the previous one.
 */
class BankingDemoData : DemoContributor {
    /**
     * Position of this contributor in the demo seeding sequence.
     */
    override val order = 85

    /**
     * Builds the services on the shared session with a clock fixed at ctx.now, so every timestamp
     * written during seeding equals the demo's current time.
     */
    override suspend fun seed(ctx: DemoContext) {
        val s = ctx.session
        val db = ctx.db
        val clock = FixedAppClock(ctx.now)
        val archive = DocumentArchiveService(s)
        val accounts = BankAccountService(s, clock)
        val imports = BankImportService(s, archive, clock)
        val expenses = ExpenseRepository(s)
        val receipts = ReceiptsRepository(s, archive, HeuristicGermanOcrEngine())
        val recon = ReconciliationService(s, expenses, receipts, clock)
        val repo = BankTransactionRepository(s)

        val ownIban = "DE05860555920010904471"
        // Only numbered, finalized invoices can be linked, so sales invoices must already exist
        // when this runs; if none match, the reference falls back to a fixed number and the link
        // step skips the row.
        val invoices = SalesRepository.listByType(db, ctx.companyId, NumberSequenceDocType.RECHNUNG)
            .filter { it.number != null && it.isFinalized }
        // Finds the first invoice with exactly this gross amount; with open = true, paid,
        // cancelled and credited invoices are left out, so open demo payments point at an invoice
        // that still awaits money.
        fun inv(gross: Long, open: Boolean = false): SalesDocument? = invoices.firstOrNull {
            it.grandTotal == cents(gross) && (!open || it.status !in listOf(
                SalesDocStatus.PAID, SalesDocStatus.CANCELLED, SalesDocStatus.CREDITED))
        }
        // Gives the invoice number for a payment reference, or the fallback text when no invoice
        // carries that gross amount.
        fun invNumber(gross: Long, open: Boolean = false, fallback: String): String =
            inv(gross, open)?.number ?: fallback
        // The plan covers the whole year unsorted; each statement below takes its own date range
        // out of it.
        val rows = plan(ctx, ::invNumber)

        // If the account cannot be created, seeding stops quietly without any bank data.
        val account = (accounts.create(BankAccountInput(
            name = "Geschäftskonto", bankName = "Sparkasse Leipzig", iban = ownIban, bic = "WELADE8LXXX",
            openingBalance = cents(openingCents), openingBalanceDate = LocalDate(2026, 1, 1),
        ), "demo") as? Outcome.Success)?.value ?: return

        // Running balance in cents; it is the opening balance of the statement being built and
        // becomes its closing balance at the end of each pass.
        var balance = openingCents
        statements.forEachIndexed { index, st ->
            val stmt = rows.filter { it.date in st.from..st.to }.toMutableList()
            // VAT remittances that fall due within this statement period.
            stmt += vatPayments(ctx, st)
            // Only the last statement gets the balancing transfer, which also ensures that
            // statement is never empty.
            if (index == statements.lastIndex) {
                // Balancing private transfer so the closing balance is 24 318,55 €.
                val rest = TARGET_BALANCE_CENTS - balance - stmt.sumOf { it.cents }
                stmt += Row(LocalDate(2026, 9, 11), rest, "Anna Müller", "DE75512108001245126199", "SSKMDEMM",
                    if (rest < 0) "Privatentnahme 09/2026" else "Privateinlage 09/2026", Action.Private)
            }
            // The files list entries in this order and number them by position, so sorting by
            // date, then reference, keeps the entry numbering stable across runs.
            stmt.sortWith(compareBy({ it.date }, { it.reference }))
            // Closing balance is the opening balance plus all signed row amounts, so the file's
            // balances always agree with its entries.
            val closing = balance + stmt.sumOf { it.cents }
            // Only the statement flagged camt is written as XML; the others are MT940.
            val bytes = if (st.camt) camt053(ownIban, balance, closing, stmt, st.to)
                        else mt940(ownIban, balance, closing, stmt, st.from, st.to)
            // Any parse or import failure ends seeding with an error rather than leaving
            // half-imported statements behind.
            val prepared = (imports.prepare(st.fileName, bytes) as? Outcome.Success)?.value
                ?: error("demo seed: statement ${st.fileName} not readable")
            val committed = imports.commit(prepared, account.id, profile = "demo")
            check(committed is Outcome.Success) { "demo seed: import of ${st.fileName} failed: $committed" }
            // Matching runs right after each import, so it sees only transactions already imported
            // and uses the same rows that were written into the file.
            match(ctx, stmt, account.id, repo, recon, invoices, ::inv)
            // The next statement opens with this one's closing balance.
            balance = closing
        }

        // Fills in the recognition data of the demo Bauhaus receipt photo when OCR found no amount.
        receipts.listAll().firstOrNull { archive.byId(it.document_id)?.original_filename == "IMG_2211.png" }
            ?.takeIf { it.gross_guess == null }
            ?.let { db.bankingQueries.updateReceiptRecognition("Bauhaus Leipzig", LocalDate(2026, 9, 24), cents(18640), "Girocard", ctx.now, it.id) }
    }

    // ---- statements -------------------------------------------------------

    private class Statement(val fileName: String, val from: LocalDate, val to: LocalDate, val camt: Boolean)

    /**
     * Non-overlapping date ranges in order; a row whose date falls outside all of them is never
     * imported.
     */
    private val statements = listOf(
        Statement("Umsatzanzeige_2026-03-31.sta", LocalDate(2026, 1, 1), LocalDate(2026, 3, 31), camt = false),
        Statement("Umsatzanzeige_2026-06-30.sta", LocalDate(2026, 4, 1), LocalDate(2026, 6, 30), camt = false),
        Statement("camt053_2026-09-27.xml", LocalDate(2026, 7, 1), LocalDate(2026, 9, 27), camt = true),
    )
    /**
     * Opening balance in cents that the first statement starts from.
     */
    private val openingCents = OPENING_BALANCE_CENTS // 01.01.2026: 7 000,00 € (Geschäftskonto)

    // ---- the booking plan -------------------------------------------------

    /**
     * How a demo row is matched after import; [Open] rows stay unmatched.
     */
    private sealed interface Action {
        /**
         * No allocation is made, so the imported row stays open for review.
         */
        data object Open : Action
        /**
         * Booked as a bank fee.
         */
        data object Fee : Action
        /**
         * Booked as a private withdrawal or deposit; the direction comes from the transaction's
         * sign.
         */
        data object Private : Action
        /**
         * Creates a new expense; the category account is looked up by accountNumber first and by
         * role only when the number is missing or unknown.
         */
        data class Expense(
            val merchant: String, val description: String,
            val accountNumber: String? = null, val role: AccountRole? = null,
            val vatPercent: Int = 0,
        ) : Action
        /**
         * Links to the first invoice with this gross amount, paid or not.
         */
        data class LinkInvoice(val grossCents: Long) : Action
        /** Matches the invoice that carries this number. */
        data class LinkInvoiceNumber(val number: String) : Action
        /** Links to an existing expense found by merchant. */
        data class LinkExpense(val merchant: String) : Action
        /**
         * Books the row as payment of the VAT return for this period.
         */
        data class Vat(val period: TaxPeriodKey) : Action
    }

    /**
     * One booking line; cents is signed, negative for money leaving the account; endToEnd only
     * shows up in the camt file.
     */
    private class Row(
        val date: LocalDate,
        val cents: Long,
        val name: String,
        val iban: String,
        val bic: String,
        val reference: String,
        val action: Action,
        val endToEnd: String = "NOTPROVIDED",
    )

    /**
     * Counterparty of an invoice payment; text is appended to the invoice number to form the
     * payment reference.
     */
    private class Payer(val name: String, val iban: String, val bic: String, val text: String)

    /**
     * Confirms one allocation per planned row through ReconciliationService, using the full row
     * amount.
     */
    private fun match(
        ctx: DemoContext, rows: List<Row>, accountId: String, repo: BankTransactionRepository,
        recon: ReconciliationService, invoices: List<SalesDocument>,
        invoice: (grossCents: Long, open: Boolean) -> SalesDocument?,
    ) {
        val db = ctx.db
        /**
         * The lookup covers at most 5 000 transactions of the account; a row beyond that would not
         * be found and would stop seeding.
         */
        val imported = repo.page(TransactionFilter(accountId), after = null, limit = 5000).rows
        for (r in rows) {
            // A transaction is identified by booking date, signed amount and reference, so no two
            // planned rows may share all three.
            val tx = imported.firstOrNull {
                it.booking_date == r.date && it.amount_cents == cents(r.cents) && it.reference == r.reference
            } ?: error("demo seed: statement row ${r.date} ${r.reference} not imported")
            // Allocations are given as positive amounts; the debit or credit direction comes from
            // the transaction itself.
            val amount = cents(kotlin.math.abs(r.cents))
            // Open rows and link targets that cannot be found skip to the next row without
            // confirming anything; every other case yields exactly one allocation, and a failed
            // confirmation stops seeding.
            val allocations: List<AllocationSpec> = when (val a = r.action) {
                Action.Open -> continue
                Action.Fee -> listOf(AllocationSpec.Fee(amount))
                Action.Private -> listOf(AllocationSpec.Private(amount))
                is Action.Expense -> listOf(AllocationSpec.NewExpense(
                    amount = amount,
                    merchant = a.merchant,
                    description = a.description,
                    vatRate = VatRate.ofInt(a.vatPercent),
                    categoryAccountId = a.accountNumber?.let { matchAccountId(db, ctx, it) }
                        ?: a.role?.let { JournalService.resolveAccount(db, ctx.companyId, it) },
                ))
                is Action.LinkInvoice -> listOf(AllocationSpec.Invoice(invoice(a.grossCents, false)?.id ?: continue, amount))
                is Action.LinkInvoiceNumber -> listOf(AllocationSpec.Invoice(invoices.firstOrNull { it.number == a.number }?.id ?: continue, amount))
                is Action.LinkExpense -> listOf(AllocationSpec.ExistingExpense(
                    db.bankingQueries.selectUnlinkedBankExpenseCandidates(ctx.companyId, amount)
                        .executeAsList().firstOrNull { it.merchant?.contains(a.merchant, ignoreCase = true) == true }
                        ?.expense_id ?: continue,
                    amount,
                ))
                is Action.Vat -> listOf(AllocationSpec.VatPayment(a.period, amount))
            }
            val result = recon.confirmMatch(tx.id, allocations, profile = "demo")
            check(result is Outcome.Success) { "demo seed: could not match ${r.date} ${r.reference}: $result" }
        }
    }

    /**
     * Returns every planned row for the year; numberOf fills payment references with real invoice
     * numbers where an invoice with that gross amount exists.
     */
    private fun plan(ctx: DemoContext, numberOf: (grossCents: Long, open: Boolean, fallback: String) -> String): List<Row> {
        val rows = mutableListOf<Row>()

        // --- fixed recurring entries ---
        for (m in 1..8) rows += Row(if (m == 1) LocalDate(2026, 1, 30) else LocalDate(2026, m, if (m == 2) 27 else 28), -1290, "Sparkasse Leipzig",
            "DE05860555920010904471", "WELADE8LXXX", "Kontoführung %02d/2026".format(m), Action.Fee)
        // Rent is paid on the 2nd of each of nine months and booked to the account numbered 4210.
        for (m in 1..9) rows += Row(LocalDate(2026, m, 2), -85_000, "Immobilien Weber Verwaltung",
            "DE89370400440532013000", "COBADEFFXXX", "Miete Werkstatt Gohliser Str. %02d/2026".format(m),
            Action.Expense("Immobilien Weber Verwaltung", "Miete Werkstatt", accountNumber = "4210"))
        // Quarter in the reference is (m + 2) / 3, so months 1, 4 and 7 give quarters 1, 2 and 3.
        for (m in listOf(1, 4, 7)) rows += Row(LocalDate(2026, m, 6), -21_240, "Allianz Versicherungs-AG", "DE02120300000000202051",
            "BYLADEM1001", "Betriebshaftpflicht Quartal ${(m + 2) / 3}/2026",
            Action.Expense("Allianz Versicherungs-AG", "Betriebshaftpflicht", accountNumber = "4360"))
        // Monthly private withdrawal in eight months, matched as a private booking.
        for (m in 1..8) rows += Row(LocalDate(2026, m, 15), -600_000, "Anna Müller", "DE75512108001245126199",
            "SSKMDEMM", "Privatentnahme %02d/2026".format(m), Action.Private)
        // A single private deposit, the only positive private row in the plan.
        rows += Row(LocalDate(2026, 6, 20), 50_000, "Anna Müller", "DE75512108001245126199", "SSKMDEMM",
            "Privateinlage Juni", Action.Private)

        // --- running costs Jan–Aug, booked with 19 % VAT on the net amount ---
        val grosshandel = Triple("Elektro-Großhandel Sachsen GmbH", "DE47860400000180102200", "COBADEFFXXX")
        // Each payee is (name, IBAN, BIC); runningCost unpacks these into separate fields.
        val werkzeug = Triple("Hoffmann GmbH Qualitätswerkzeuge", "DE68210501700012345678", "NOLADE21KIE")
        val tank = Triple("Aral AG", "DE67300500000001304444", "WELADEDDXXX")
        val autohaus = Triple("Autohaus Pleißental", "DE55860555921100345678", "WELADE8LXXX")
        val software = Triple("Data Design System GmbH", "DE93280200500002027800", "OLBODEH2XXX")
        val telekom = Triple("Telekom Deutschland GmbH", "DE85370100500000044500", "PBNKDEFFXXX")
        val buero = Triple("Bürobedarf Böttcher", "DE19860205000003301188", "BFSWDE33LPZ")
        val tiefbau = Triple("Tiefbau Krause GmbH", "DE41860555921155667788", "WELADE8LXXX")
        // Each entry gives month, day, text, account role, net cents, payee and reference; the
        // gross is computed in the loop below.
        val runningCosts = listOf(
            runningCost(1, 8, "Kabel und Installationsmaterial", AccountRole.GOODS_PURCHASE, 118_500, grosshandel, "RG 2026-00412 Kd 70011"),
            runningCost(1, 15, "Werkzeug und Messgeräte", AccountRole.LOW_VALUE_ASSETS, 42_900, werkzeug, "RG 55100218 Messgeräte"),
            runningCost(1, 22, "Tanken Firmenwagen", AccountRole.VEHICLE_EXPENSES, 21_300, tank, "Aral Tankkarte 01/2026"),
            runningCost(2, 6, "Installationsmaterial Unterverteilung", AccountRole.GOODS_PURCHASE, 96_400, grosshandel, "RG 2026-01877 Kd 70011"),
            runningCost(2, 17, "Software-Abonnement Planung", AccountRole.SOFTWARE, 18_900, software, "DDS-CAD Abo 02/2026"),
            runningCost(2, 24, "Kfz-Wartung Firmenwagen", AccountRole.VEHICLE_EXPENSES, 35_800, autohaus, "Werkstattrechnung 26-0311"),
            runningCost(3, 4, "Leuchten und Schalterprogramme", AccountRole.GOODS_PURCHASE, 204_700, grosshandel, "RG 2026-03109 Kd 70011"),
            runningCost(3, 16, "Telefon und Internet", AccountRole.TELEPHONE, 6_700, telekom, "Telekom Rechnung 03/2026"),
            runningCost(3, 25, "Bürobedarf und Druckkosten", AccountRole.OFFICE_SUPPLIES, 14_200, buero, "Bürobedarf RG 8841"),
            runningCost(4, 3, "Kabel, Verteiler, Sicherungen", AccountRole.GOODS_PURCHASE, 157_300, grosshandel, "RG 2026-04466 Kd 70011"),
            runningCost(4, 16, "Subunternehmer Tiefbau", AccountRole.EXTERNAL_SERVICES, 120_000, tiefbau, "Rechnung 2026-117 Kabelgraben"),
            runningCost(4, 28, "Tanken Firmenwagen", AccountRole.VEHICLE_EXPENSES, 24_600, tank, "Aral Tankkarte 04/2026"),
            runningCost(5, 7, "Photovoltaik-Wechselrichter", AccountRole.GOODS_PURCHASE, 312_000, grosshandel, "RG 2026-05290 Kd 70011"),
            runningCost(5, 21, "Fortbildung und Fachliteratur", AccountRole.GENERIC_EXPENSE, 39_000,
                Triple("VDE Verlag GmbH", "DE72100700000123456700", "DEUTDEBBXXX"), "Seminar DIN VDE 0100"),
            runningCost(5, 29, "Software-Abonnement Planung", AccountRole.SOFTWARE, 18_900, software, "DDS-CAD Abo 05/2026"),
            runningCost(6, 4, "Ladesäulen-Komponenten", AccountRole.GOODS_PURCHASE, 268_400, grosshandel, "RG 2026-06031 Kd 70011"),
            runningCost(6, 18, "Kfz-Versicherung und Wartung", AccountRole.VEHICLE_EXPENSES, 41_200, autohaus, "Werkstattrechnung 26-0977"),
            runningCost(6, 26, "Bürobedarf", AccountRole.OFFICE_SUPPLIES, 9_800, buero, "Bürobedarf RG 9127"),
            runningCost(7, 2, "Installationsmaterial Sommerprojekte", AccountRole.GOODS_PURCHASE, 176_400, grosshandel, "RG 2026-07004 Kd 70011"),
            runningCost(7, 15, "Software-Abonnement Planung", AccountRole.SOFTWARE, 18_900, software, "DDS-CAD Abo 07/2026"),
            runningCost(7, 29, "Tanken Firmenwagen", AccountRole.VEHICLE_EXPENSES, 26_800, tank, "Aral Tankkarte 07/2026"),
            runningCost(8, 5, "Kabel und Leuchtmittel", AccountRole.GOODS_PURCHASE, 88_200, grosshandel, "RG 2026-08118 Kd 70011"),
            runningCost(8, 19, "Telefon und Internet", AccountRole.TELEPHONE, 6_700, telekom, "Telekom Rechnung 08/2026"),
        )
        // Every running cost becomes a debit row and a new expense at 19 % VAT on its role's
        // account.
        for (e in runningCosts) {
            // Half-up rounding of 19 % VAT: 118 500 net gives (2 251 500 + 50) / 100 = 22 515 VAT,
            // a gross of 141 015 cents.
            val gross = e.netCents + (e.netCents * 19 + 50) / 100
            rows += Row(LocalDate(2026, e.month, e.day), -gross, e.merchant, e.iban, e.bic, e.reference,
                Action.Expense(e.merchant, e.text, role = e.role, vatPercent = 19))
        }

        // --- revenue: payments for the invoices of the sales history plan ---
        val payers = mapOf( // customer number → name, IBAN, BIC, reference text
            "K-10024" to Payer("Hofmann Bau GmbH", "DE27100777770209299700", "NORSDE51XXX", "Hofmann Bau"),
            "K-10031" to Payer("Stadtwerke Lindenau", "DE89370400440532013000", "COBADEFFXXX", "Stadtwerke Lindenau Kasse"),
            "K-10012" to Payer("Kaiser & Partner mbB", "DE44100100100839224107", "PBNKDEFFXXX", "Danke"),
            "K-10019" to Payer("Brandt Logistik GmbH", "DE75512108001245126199", "SSKMDEMM", "Brandt Logistik"),
            "K-10040" to Payer("Meyer Immobilien KG", "DE02120300000000202051", "BYLADEM1001", "Zahlung"),
            "K-10047" to Payer("Café Sonnenseite", "DE91860555921190045566", "WELADE8LXXX", "Café Sonnenseite"),
            "K-10050" to Payer("Atelier Nordlicht", "DE36430609671045588200", "GENODEM1GLS", "Nordlicht"),
            "K-10009" to Payer("Praxis Dr. Lehmann", "DE12500105170648489890", "INGDDEFFXXX", "Vielen Dank"),
        )
        // Invoice numbers follow the position in the sales history plan: index 0 gives
        // RE-2026-0001, index 131 gives RE-2026-0132.
        for ((idx, h) in SalesHistoryPlan.invoices.withIndex()) {
            val number = "RE-2026-" + (idx + 1).toString().padStart(4, '0')
            // Invoices of customers without a payer entry get no payment row, but their index
            // still counts toward the numbering.
            val who = payers[h.customerNumber] ?: continue
            // The plan's netEuros is multiplied by 100 before VAT is added with half-up rounding.
            // A value of 900 at 19 % gives 90 000 + 17 100 = 107 100 cents.
            val gross = h.netEuros * 100 + (h.netEuros * 100 * h.ratePercent + 50) / 100
            // Paid on the plan's payment date and matched by invoice number, so the reference and
            // the link always name the same invoice.
            rows += Row(h.paidOn, gross, who.name, who.iban, who.bic, "$number ${who.text}", Action.LinkInvoiceNumber(number))
        }

        // --- special scenarios ---
        // Payment matched to the invoice with the same gross amount.
        rows += Row(LocalDate(2026, 7, 24), 107_100, "Praxis Dr. Lehmann", "DE12500105170648489890", "INGDDEFFXXX",
            "${numberOf(107_100, false, "RE-2026-0132")} Vielen Dank", Action.LinkInvoice(107_100))
        // Payment matched to the invoice of 5 950,00 €.
        rows += Row(LocalDate(2026, 7, 28), 595_000, "Hofmann Bau GmbH", "DE27100777770209299700", "NORSDE51XXX",
            "Rechnung ${numberOf(595_000, false, "RE-2026-0133")}", Action.LinkInvoice(595_000))
        // Payment matched by invoice number.
        rows += Row(LocalDate(2026, 9, 3), 238_000, "Kaiser & Partner mbB", "DE44100100100839224107", "PBNKDEFFXXX",
            "RE-2026-0135 Elektroinstallation Kanzlei", Action.LinkInvoiceNumber("RE-2026-0135"))
        // Linked to an existing expense found by merchant.
        rows += Row(LocalDate(2026, 9, 4), -28_900, "Hoffmann GmbH Qualitätswerkzeuge", "DE68210501700012345678", "NOLADE21KIE",
            "RG 55120934 Werkzeug", Action.LinkExpense("Hoffmann"))
        // Open payment referencing a still open invoice.
        rows += Row(LocalDate(2026, 9, 27), 238_000, "Kaiser & Partner mbB", "DE44100100100839224107", "PBNKDEFFXXX",
            "${numberOf(238_000, true, "RE-2026-0141")} Danke", Action.Open, endToEnd = "KP-0141")
        // Open partial payment referencing a still open invoice.
        rows += Row(LocalDate(2026, 9, 26), 300_000, "Stadtwerke Lindenau", "DE89370400440532013000", "COBADEFFXXX",
            "Abschlag ${numberOf(654_500, true, "RE-2026-0140").replace("RE-", "RE ")}", Action.Open)

        // --- open items left for review ---
        rows += Row(LocalDate(2026, 9, 26), -7139, "Adobe Systems Software Ltd.", "IE29AIBK93115212345678",
            "AIBKIE2DXXX", "Creative Cloud 09/2026", Action.Open)
        // Same amount as the receipt recognition filled in at the end of seed, so this open card
        // payment and that receipt can be paired.
        rows += Row(LocalDate(2026, 9, 25), -18640, "Bauhaus Leipzig", "DE21860555921000123456", "WELADE8LXXX",
            "Kartenzahlung Terminal 4471", Action.Open)
        // An incoming payment whose reference names no invoice number, left open.
        rows += Row(LocalDate(2026, 9, 24), 154_700, "Meyer Immobilien KG", "DE02120300000000202051", "BYLADEM1001",
            "Zahlung Rechnung", Action.Open)
        // The ninth month's account fee stays open, while the eight earlier ones are matched as
        // fees.
        rows += Row(LocalDate(2026, 9, 23), -1290, "Sparkasse Leipzig", "DE05860555920010904471", "WELADE8LXXX",
            "Kontoführung 09/2026", Action.Open)
        // Payment whose reference is only the invoice number.
        rows += Row(LocalDate(2026, 9, 22), 321_300, "Brandt Logistik GmbH", "DE75512108001245126199", "SSKMDEMM",
            numberOf(321_300, false, "RE-2026-0138"), Action.LinkInvoice(321_300))

        // Rows are in plan order, not date order; seed sorts each statement's share.
        return rows
    }

    /**
     * Builds the VAT payment rows that fall into one statement, one per period with money owed.
     */
    private fun vatPayments(ctx: DemoContext, st: Statement): List<Row> {
        val settings = ctx.db.companyQueries.selectCompanySettings(ctx.companyId).executeAsOneOrNull()
        val interval = UstvaInterval.parse(settings?.ustva_interval)
        // The company's filing interval decides which periods of the current year are considered;
        // yearly filing produces no payment rows.
        return when (interval) {
            UstvaInterval.MONTHLY -> (1..12).map { TaxPeriodKey.month(ctx.today.year, it) }
            UstvaInterval.QUARTERLY -> (1..4).map { TaxPeriodKey.quarter(ctx.today.year, it) }
            UstvaInterval.YEARLY -> emptyList<TaxPeriodKey>()
        }.mapNotNull { period -> // only periods that ended before this statement starts
            if (period.range().to >= st.from) return@mapNotNull null
            val report = UstvaCalculator.compute(ctx.db, ctx.companyId, period)
            // No row when no return is required, nothing is payable, or the due date is today or
            // later.
            if (report.notRequired || report.payableCents == 0L || report.dueDate >= ctx.today) return@mapNotNull null
            // Only due dates inside this statement's range are kept, so each period's payment
            // appears in at most one statement.
            if (report.dueDate !in st.from..st.to) return@mapNotNull null
            Row(report.dueDate, -report.payableCents, "Finanzamt Leipzig II", "DE22860000000086001040", "MARKDEF1860",
                "USt-VA ${period.shortLabel} StNr 231/245/18830", Action.Vat(period))
        }
    }

    /**
     * Returns null when the company has no account with this number, which lets the caller fall
     * back to the role.
     */
    private fun matchAccountId(db: JalleTixDatabase, ctx: DemoContext, number: String): String? =
        db.accountingQueries.selectAccountByCompanyAndNumber(ctx.companyId, number).executeAsOneOrNull()?.id

    /**
     * Flat record of one running cost as listed in plan.
     */
    private class RunningCost(val month: Int, val day: Int, val text: String, val role: AccountRole, val netCents: Long, val merchant: String, val iban: String, val bic: String, val reference: String)
    /**
     * Spreads the payee triple into merchant, IBAN and BIC.
     */
    private fun runningCost(m: Int, d: Int, text: String, role: AccountRole, net: Long, who: Triple<String, String, String>, ref: String) =
        RunningCost(m, d, text, role, net, who.first, who.second, who.third, ref)

    // ---- file generators --------------------------------------------------

    private fun cents(v: Long): Money = Money.of(Decimal.ofUnscaled(v, 2))

    /**
     * Always unsigned with two decimals: −1290 gives "12.90" and 5 gives "0.05"; callers mark the
     * sign separately.
     */
    private fun plain(cents: Long): String {
        val a = kotlin.math.abs(cents)
        return "${a / 100}.${(a % 100).toString().padStart(2, '0')}"
    }
    /**
     * Decimal comma for MT940 amounts, so −1290 gives "12,90".
     */
    private fun german(cents: Long): String = plain(cents).replace('.', ',')
    /**
     * Ampersand is replaced first so the entities added for < and > are not escaped a second time.
     */
    private fun xml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Writes one camt.053 statement with opening and closing balances and one booked entry per
     * row.
     */
    private fun camt053(iban: String, opening: Long, closing: Long, rows: List<Row>, to: LocalDate): ByteArray {
        val b = StringBuilder()
        // The XML declaration says UTF-8, matching the encoding used for the bytes at the end.
        b.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        b.append("""<Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.02"><BkToCstmrStmt>""")
        // Message id and creation time are built from the statement end date.
        b.append("<GrpHdr><MsgId>SPK-LEIPZIG-$to</MsgId><CreDtTm>${to}T20:15:00</CreDtTm></GrpHdr>")
        b.append("<Stmt><Id>$to</Id><ElctrncSeqNb>270</ElctrncSeqNb><Acct><Id><IBAN>$iban</IBAN></Id><Ccy>EUR</Ccy></Acct>")
        // The amount is unsigned; its sign is carried only by the DBIT or CRDT indicator.
        fun bal(code: String, cents: Long, date: LocalDate) =
            "<Bal><Tp><CdOrPrtry><Cd>$code</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">${plain(cents)}</Amt>" +
                "<CdtDbtInd>${if (cents < 0) "DBIT" else "CRDT"}</CdtDbtInd><Dt><Dt>$date</Dt></Dt></Bal>"
        // The opening balance is dated with the first row's date, so rows must not be empty;
        // first() would throw otherwise.
        b.append(bal("OPBD", opening, rows.first().date))
        b.append(bal("CLBD", closing, to))
        // Entries are numbered from 1 in list order, giving UM-0001, UM-0002 and so on.
        rows.forEachIndexed { i, r ->
            val credit = r.cents > 0
            // For money coming in the counterparty is the debtor; for money going out it is the
            // creditor.
            val party = if (credit) "Dbtr" else "Cdtr"
            val partyAcct = if (credit) "DbtrAcct" else "CdtrAcct"
            b.append("<Ntry><NtryRef>UM-${(i + 1).toString().padStart(4, '0')}</NtryRef>")
            b.append("<Amt Ccy=\"EUR\">${plain(r.cents)}</Amt>")
            b.append("<CdtDbtInd>${if (credit) "CRDT" else "DBIT"}</CdtDbtInd><Sts>BOOK</Sts>")
            b.append("<BookgDt><Dt>${r.date}</Dt></BookgDt><ValDt><Dt>${r.date}</Dt></ValDt>")
            b.append("<AcctSvcrRef>UM-${(i + 1).toString().padStart(4, '0')}</AcctSvcrRef>")
            // Every entry carries the same fixed transaction code.
            b.append("<BkTxCd><Prtry><Cd>NTRF+166</Cd></Prtry></BkTxCd>")
            // Rows without an end-to-end id carry NOTPROVIDED.
            b.append("<NtryDtls><TxDtls><Refs><EndToEndId>${xml(r.endToEnd)}</EndToEndId></Refs>")
            b.append("<RltdPties><$party><Nm>${xml(r.name)}</Nm></$party><$partyAcct><Id><IBAN>${r.iban}</IBAN></Id></$partyAcct></RltdPties>")
            // The agent element follows the same side as the counterparty, holding the
            // counterparty's BIC.
            b.append("<RltdAgts>${if (credit) "<DbtrAgt>" else "<CdtrAgt>"}<FinInstnId><BIC>${r.bic}</BIC></FinInstnId>${if (credit) "</DbtrAgt>" else "</CdtrAgt>"}</RltdAgts>")
            b.append("<RmtInf><Ustrd>${xml(r.reference)}</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry>")
        }
        // Closes the statement, the message and the document in the reverse order they were
        // opened.
        b.append("</Stmt></BkToCstmrStmt></Document>")
        // Encoded as UTF-8, matching the XML declaration.
        return b.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Writes one MT940 statement as CRLF-terminated tag lines: header, opening balance, one
     * :61:/:86: pair per row, then the closing balance.
     */
    private fun mt940(iban: String, opening: Long, closing: Long, rows: List<Row>, from: LocalDate, to: LocalDate): ByteArray {
        // Six-digit date: the last day of March gives "260331".
        fun ymd(d: LocalDate) = "%02d%02d%02d".format(d.year % 100, d.monthNumber, d.dayOfMonth)
        // Four-digit month and day, used for the second date in :61:.
        fun md(d: LocalDate) = "%02d%02d".format(d.monthNumber, d.dayOfMonth)
        // Balance line with D or C for the sign, the date and the unsigned amount, such as
        // :60F:C260101EUR7000,00 for the opening balance of 700 000 cents.
        fun balanceLine(tag: String, cents: Long, d: LocalDate): String {
            val dc = if (cents < 0) "D" else "C"
            return ":$tag:$dc${ymd(d)}EUR${german(cents)}"
        }
        val b = StringBuilder()
        // Per the German IBAN layout, characters 5 to 12 are the bank code and the rest is the
        // account number without leading zeros, giving "bankcode/account".
        val account = iban.substring(4, 12) + "/" + iban.substring(12).trimStart('0')
        // Every file carries the same fixed transaction reference.
        b.append(":20:STARTUMSE\r\n")
        b.append(":25:$account\r\n")
        // Statement number from the end month: month 3 gives 00001/001, month 6 gives 00002/001.
        b.append(":28C:000${(to.monthNumber / 3).toString().padStart(2, '0')}/001\r\n")
        // The opening balance is dated with the statement's first day.
        b.append(balanceLine("60F", opening, from)).append("\r\n")
        rows.forEachIndexed { i, r ->
            val dc = if (r.cents < 0) "D" else "C"
            // Value date, booking date, D or C, the amount and NTRF, followed by a per-file
            // sequence SPK0001, SPK0002 and so on.
            b.append(":61:${ymd(r.date)}${md(r.date)}$dc${german(r.cents)}NTRF" + "NONREF//SPK${(i + 1).toString().padStart(4, '0')}\r\n")
            // Debits and credits get different transaction codes here and a matching posting text
            // in ?00.
            val swift = if (r.cents < 0) "177" else "166"
            b.append(":86:$swift?00${if (r.cents < 0) "SEPA-UEBERWEISUNG" else "GUTSCHRIFT"}")
            // Subfields carry a running number, the reference after SVWZ+, and the counterparty's
            // BIC, IBAN and name.
            b.append("?10${9000 + i}?20SVWZ+${r.reference}?30${r.bic}?31${r.iban}?32${r.name}?34992\r\n")
        }
        // Closing balance dated with the statement's last day.
        b.append(balanceLine("62F", closing, to)).append("\r\n")
        // MT940 files are written in ISO-8859-1.
        return b.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
