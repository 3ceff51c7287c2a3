/*
 * Checks quick expense creation through PurchasesFixture. The gross amount is split by the VAT
 * rate into net and tax and posted as debits to the expense and input tax accounts, against a
 * credit to the payment account. A generic expense account is used when no category is given. A
 * zero amount is refused and nothing is stored.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.VatRate
import de.jalletix.data.Expense
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ExpenseRepositoryTest {
    /**
     * Builds a request dated 5 March 2026 at 19 % VAT. The category is looked up by account
     * number, or left null.
     */
    private fun PurchasesFixture.request(gross: String, method: PaymentMethod, category: String?) = QuickExpenseRequest(
        date = LocalDate(2026, 3, 5), merchant = "Büromarkt", description = "Papier", gross = eur(gross),
        vatRate = VatRate.ofInt(19), paymentMethod = method, paymentAccountId = null, categoryAccountId = category?.let { account(it) },
    )

    @Test
    fun `a quick expense splits the gross and posts expense, input tax and payment`() = PurchasesFixture().use { f ->
        val expense = assertIs<Outcome.Success<Expense>>(f.expenses.quickCreate(f.request("119.00", PaymentMethod.CASH, "4930"), "test", f.now)).value
        // 119.00 at 19 % splits into 100.00 net and 19.00 VAT.
        assertEquals(eur("100.00"), expense.net)
        assertEquals(eur("19.00"), expense.vat)
        // The checks read .first for the expense and input tax accounts and .second for the
        // account paid from.
        val p = f.postings(expense.journal_entry_id!!)
        assertEquals(eur("100.00"), p.getValue("4930").first)
        assertEquals(eur("19.00"), p.getValue("1576").first)
        assertEquals(eur("119.00"), p.getValue("1000").second)
        assertEquals(listOf(expense.id), f.expenses.listAll().map { it.id })
    }

    @Test
    fun `a bank expense without a category goes to the generic expense account`() = PurchasesFixture().use { f ->
        val expense = assertIs<Outcome.Success<Expense>>(f.expenses.quickCreate(f.request("59.50", PaymentMethod.BANK, null), "test", f.now)).value
        val p = f.postings(expense.journal_entry_id!!)
        // 59.50 gross gives 50.00 net. With no category the expense lands on 4980, and BANK pays
        // from 1200 where CASH used 1000.
        assertEquals(eur("50.00"), p.getValue("4980").first)
        assertEquals(eur("59.50"), p.getValue("1200").second)
    }

    @Test
    fun `a zero amount is refused and nothing is stored`() = PurchasesFixture().use { f ->
        val refused = assertIs<Outcome.Failure>(f.expenses.quickCreate(f.request("0.00", PaymentMethod.CASH, "4930"), "test", f.now))
        // dataSaved false reports that nothing was written, which the empty listAll confirms.
        assertEquals(false, refused.error.dataSaved)
        assertTrue(f.expenses.listAll().isEmpty())
    }
}
