package de.jalletix.app.screens.reporting

import de.jalletix.domain.tax.DateRange

/**
 * Every user-facing string of the reporting tab, behind one seam.
 *
 * The methods take the raw numbers, never a built string, so an implementation can put the unit where its
 * grammar wants it.
 */
interface ReportingStringsSpec {

    // ── titles ──────────────────────────────────────────────────────────────────────

    val title: String
    val subtitle: String

    // ── export ──────────────────────────────────────────────────────────────────────

    val pdf: String
    val csv: String
    val datevExport: String

    // ── period ──────────────────────────────────────────────────────────────────────

    val modeYtd: String
    val modeMonth: String
    val modeQuarter: String
    val modeYear: String
    val modeCustom: String
    val customFrom: String
    val customTo: String
    val customApply: String
    /** The custom period does not parse. */
    val customInvalid: String
    /**
     * Only the quarter number arrives; any prefix such as the German "Q" belongs to the
     * implementation.
     */
    fun quarterLabel(number: Int): String

    // ── EÜR ─────────────────────────────────────────────────────────────────────────

    /** The EÜR title; it names the year only when the period is a whole year. */
    fun eurTitle(range: DateRange, wholeYear: Boolean): String
    val incomeHeader: String
    val expenseHeader: String
    val sumIncome: String
    val sumExpenses: String
    val profit: String
    val loss: String
    /**
     * Only 1 is singular in the German text; a language with more plural forms can branch on the
     * count here.
     */
    fun entryCount(count: Int): String

    val margin: String
    val avgProfitPerMonth: String
    val revenueByCustomer: String
    /** Non-deductible amounts, shown but included in no sum. */
    val nonDeductible: String
    val noData: String
    /**
     * Separate from entryCount although the German wording of both is identical.
     */
    fun bookingCount(count: Int): String

    // ── ustVA ───────────────────────────────────────────────────────────────────────

    val filterCustomer: String
    val filterTaxType: String
    val allCustomers: String
    val allTaxTypes: String
    val kpiNet: String
    val kpiVat: String
    val kpiGross: String
    val kpiInvoices: String
    val chartRevenue: String
    val chartExpenses: String
    val byMonth: String
    val byCustomer: String
    val byTaxType: String
    val colMonth: String
    val colInvoices: String
    val colNet: String
    val colVat: String
    val colGross: String

    // ── expenses ────────────────────────────────────────────────────────────────────

    val colRank: String
    val groupCategory: String
    val groupSupplier: String
    val groupAccount: String
    val groupMonth: String
    val kpiTotalExpenses: String

    // ── series ──────────────────────────────────────────────────────────────────────

    val kpiRevenue: String
    val kpiExpenses: String
    val kpiResult: String
    val colRevenue: String
    val colExpenses: String
    val colResult: String
    val colCumulative: String

    // ── cashflow ────────────────────────────────────────────────────────────────────

    val kpiOpening: String
    val kpiInflow: String
    val kpiOutflow: String
    val kpiClosing: String
    val colInflow: String
    val colOutflow: String
    val colNetFlow: String
    val colEndBalance: String
    val cashflowHint: String

    // ── customers ───────────────────────────────────────────────────────────────────

    val colCustomer: String
    val colShare: String
    val colPaymentDays: String
    /**
     * Null must still yield display text; the German text shows a dash for it.
     */
    fun paymentDays(days: Int?): String
    val total: String

    // ── notices ─────────────────────────────────────────────────────────────────────

    fun exported(fileName: String): String
    val loadError: String
    val dismiss: String
}
