/*
 * Builds a fixed demo list of sales history invoices: six monthly batches for January to June
 * 2026, plus one July invoice. First, build hands out one customer slot per planned invoice, in
 * proportion to each customer's weight. Then each month's net total is split over its slots by
 * amount factor and a rotating multiplier. Afterwards the shares are balanced back to the exact
 * total and nudged so that no gross equals one from SalesDemoDesign. Issue and pay dates come from
 * day arithmetic that avoids weekends, and the final list is sorted by issue date, then customer
 * number.
 */
package de.jalletix.domain.sales.demo

import de.jalletix.domain.sales.SalesExportFormat
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

object SalesHistoryPlan {
    /**
     * weight is the number of invoice slots a customer gets across all months; amountFactor scales
     * that customer's share of a month's total.
     */
    private data class Customer(
        val number: String,
        val weight: Int,
        val amountFactor: Double,
        val format: SalesExportFormat,
    )

    private val customers = listOf(
        Customer("K-10024", 30, 1.50, SalesExportFormat.ZUGFERD),
        Customer("K-10031", 25, 1.35, SalesExportFormat.XRECHNUNG),
        Customer("K-10012", 22, 1.20, SalesExportFormat.XRECHNUNG),
        Customer("K-10019", 18, 1.05, SalesExportFormat.ZUGFERD),
        Customer("K-10040", 15, 0.90, SalesExportFormat.PDF),
        Customer("K-10047", 7, 0.45, SalesExportFormat.PDF),
        Customer("K-10050", 7, 0.60, SalesExportFormat.PDF),
        Customer("K-10009", 6, 0.50, SalesExportFormat.PDF),
    )

    /**
     * Each triple is month number, net total to split over the month, and invoice count; the
     * counts add up to 130, matching the customer weights.
     */
    private val months = listOf(
        Triple(1, 9_970L, 18),
        Triple(2, 9_720L, 17),
        Triple(3, 14_270L, 24),
        Triple(4, 10_380L, 19),
        Triple(5, 15_600L, 24),
        Triple(6, 17_180L, 28),
    )

    private val titles = listOf(
        "Elektroinstallation Bürogebäude", "Wartung Beleuchtungsanlage",
        "Elektroprüfung Gewerbeobjekt", "Smart-Home-Konzept",
        "Sanierung Unterverteilung", "Planung Lichtkonzept",
        "Notbeleuchtung Prüfung", "Photovoltaik-Anschluss",
        "Wartungsvertrag Elektroanlage", "Beleuchtung Ladenlokal",
        "Ladeinfrastruktur Tiefgarage", "Prüfung ortsfester Anlagen",
        "Störungsbeseitigung Verteilung", "Erweiterung Steckdosen und Netzwerk",
        "Umrüstung LED-Beleuchtung", "Elektroinstallation Umbau",
    )

    private const val RATE = 19
    /**
     * Gross values that history invoices must not reproduce; clashesWithDesignGross compares net ×
     * (100 + rate) against this set.
     */
    private val forbiddenGross = SalesDemoDesign.documents.map { it.grossCents }.toSet()

    /**
     * Built once on first access, so a failing check in build throws at that point.
     */
    internal val invoices: List<HistoryInvoice> by lazy { build() }

    private fun build(): List<HistoryInvoice> {
        val planned = months.sumOf { it.third }
        check(customers.sumOf { it.weight } == planned) {
            "history plan: weights must add up to $planned"
        }
        // Distribute the slots over the customers in proportion to their weights.
        val slots = ArrayList<Customer>()
        val taken = IntArray(customers.size)
        // For each step k, picks the customer furthest behind its ideal share weight·k/planned;
        // ties go to the earlier list entry. At k = 1, K-10024 leads with 30/130 ≈ 0.23.
        for (k in 1..planned) {
            val pick = customers.indices.maxBy {
                customers[it].weight.toDouble() * k / planned - taken[it]
            }
            taken[pick]++
            slots.add(customers[pick])
        }

        val out = mutableListOf<HistoryInvoice>()
        var slotIndex = 0
        months.forEach { (month, total, count) ->
            val bookSale = month == 3
            val regular = count - if (bookSale) 1 else 0
            val monthSlots = List(count) { slots[slotIndex++] }
            val bookIndex = if (bookSale) {
                monthSlots.indexOfFirst { it.number == "K-10050" }.let { if (it >= 0) it else count - 1 }
            } else -1
            val regularSlots = monthSlots.filterIndexed { i, _ -> i != bookIndex }

            // The multiplier is 0.6 plus 0.08 × ((i·37 + month·11) mod 11), so it ranges over 0.6
            // to 1.4; for i = 0 in month 1 it is 0.6.
            val weights = regularSlots.mapIndexed { i, c ->
                c.amountFactor * (0.6 + ((i * 37 + month * 11) % 11) / 10.0 * 0.8)
            }
            val wsum = weights.sum()
            // Each share is floored at 150, so the rounded values may not add up to the total
            // until balance runs.
            val nets = weights.map { maxOf(150L, Math.round(total * it / wsum)) }.toMutableList()
            balance(nets, total)
            avoidDesignGross(nets, RATE)

            val days = issueDays(month, count)
            var idx = 0
            for (i in 0 until count) {
                val issue = days[i]
                if (i == bookIndex) {
                    out.add(
                        HistoryInvoice(
                            monthSlots[i].number, issue, payDate(issue, i),
                            640L, 7, "Fachbuch-Verkauf Schulungsunterlagen", monthSlots[i].format,
                        ),
                    )
                } else {
                    out.add(
                        HistoryInvoice(
                            monthSlots[i].number, issue, payDate(issue, i),
                            nets[idx], RATE, titles[(i * 5 + month * 3) % titles.size],
                            monthSlots[i].format,
                        ),
                    )
                    idx++
                }
            }
            // Confirms that every regular net was used exactly once.
            check(idx == regular)
        }

        out.add(
            HistoryInvoice(
                "K-10019", LocalDate(2026, 7, 3), LocalDate(2026, 7, 7),
                1_480L, RATE, "Wartung Beleuchtungsanlage Halle", SalesExportFormat.ZUGFERD,
            ),
        )
        // Sorting puts the July invoice last and orders invoices issued on the same day by
        // customer.
        return out.sortedWith(compareBy({ it.issue }, { it.customerNumber }))
    }

    private fun balance(nets: MutableList<Long>, total: Long) {
        val diff = total - nets.sum()
        // The whole rounding difference goes to the largest net; an empty list is left unchanged.
        val i = nets.indices.maxByOrNull { nets[it] } ?: return
        nets[i] += diff
    }

    private fun avoidDesignGross(nets: MutableList<Long>, rate: Int) {
        nets.indices.forEach { i ->
            if (clashesWithDesignGross(rate, nets[i])) {
                // Moving one unit keeps the month's sum intact; a donor must stay above 200 and
                // must not clash after the move. If no donor qualifies, the clash stays.
                val donor = nets.indices.firstOrNull {
                    it != i && !clashesWithDesignGross(rate, nets[it] - 1) && nets[it] > 200 &&
                        !clashesWithDesignGross(rate, nets[i] + 1)
                }
                if (donor != null) {
                    nets[i] += 1
                    nets[donor] -= 1
                }
            }
        }
    }

    private fun clashesWithDesignGross(rate: Int, net: Long): Boolean =
        forbiddenGross.contains(net * (100L + rate))

    private fun issueDays(month: Int, count: Int): List<LocalDate> {
        val start = LocalDate(2026, month, 2)
        val span = 19
        return List(count) {
            // Spreads the invoices over 19 days from the 2nd. With 18 invoices, the last one is
            // offset 17·19/18 = 17 days, landing on the 19th; with more than 19 invoices, some
            // days repeat.
            val day = start.plus(DatePeriod(days = it * span / count.coerceAtLeast(1)))
            when (day.dayOfWeek) {
                DayOfWeek.SATURDAY -> day.plus(DatePeriod(days = 2))
                DayOfWeek.SUNDAY -> day.plus(DatePeriod(days = 1))
                else -> day
            }
        }
    }

    private fun payDate(issue: LocalDate, i: Int): LocalDate {
        // Payment falls 3 to 9 days after issue, then is capped at month end and moved back off
        // weekends.
        var d = issue.plus(DatePeriod(days = 3 + (i * 5) % 7))
        val monthEnd = LocalDate(issue.year, issue.monthNumber, 1)
            .plus(DatePeriod(months = 1)).plus(DatePeriod(days = -1))
        if (d > monthEnd) d = monthEnd
        while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) {
            d = d.plus(DatePeriod(days = -1))
        }
        // If stepping back off a weekend lands before the issue date, the issue date is used
        // instead.
        return if (issue.daysUntil(d) < 0) issue else d
    }
}
