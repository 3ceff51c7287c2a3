package de.jalletix.domain.tax

import de.jalletix.data.Company
import de.jalletix.data.db.JalleTixDatabase

/**
 * Setzt UstvaCalculator (SOLL/IST, Jahresansicht) und Zeitraum-Status zusammen. Der Besteuerungsart/
 * Perioden-Standard (SOLL/IST) kommt aus der Firma; [basisOverride] erlaubt die Umschaltung in der Ansicht.
 * Je Zeitraum (Monat/Quartal/Jahr) entsteht eine Zeile mit Status.
 */
object VatOverviewService {

    fun overview(
        db: JalleTixDatabase,
        companyId: String,
        year: Int,
        type: TaxPeriodType,
        basisOverride: VatBasis? = null,
    ): VatOverview {
        // executeAsOne throws if no company row matches companyId, so an unknown id fails here
        // rather than yielding an empty overview.
        val company: Company = db.companyQueries.selectCompanyById(companyId).executeAsOne()
        // The view's override wins. Otherwise any stored basis other than exactly "IST", including
        // null, means SOLL.
        val basis = basisOverride
            ?: if (company.vat_period_basis == "IST") VatBasis.IST else VatBasis.SOLL
        val statuses = TaxPeriodService.statuses(db, companyId, year)
        val keys = when (type) {
            // Rows always come in calendar order: 12 for months, 4 for quarters, 1 for the year.
            TaxPeriodType.MONTH -> (1..12).map { TaxPeriodKey.month(year, it) }
            TaxPeriodType.QUARTER -> (1..4).map { TaxPeriodKey.quarter(year, it) }
            TaxPeriodType.YEAR -> listOf(TaxPeriodKey.year(year))
        }
        val rows = keys.map { key ->
            val r = UstvaCalculator.compute(db, companyId, key, basis)
            VatOverviewRow(
                period = key,
                outputTaxCents = r.outputTaxCents,
                inputTaxCents = r.inputTaxCents,
                balanceCents = r.payableCents,
                status = statuses[key] ?: TaxPeriodStatus.OPEN,
            )
        }
        return VatOverview(year, type, basis, rows)
    }
}
