/*
 * Converts one company's tax settings row to TaxSettings and back, storing both flags as 0/1 Long
 * values and passing the cents value through unchanged. When no row exists, load returns a default
 * TaxSettings, so callers never receive null.
 */
package de.jalletix.domain.tax

import de.jalletix.data.Tax_settings
import de.jalletix.data.db.JalleTixDatabase

object TaxSettingsRepository {

    fun load(db: JalleTixDatabase, companyId: String): TaxSettings {
        val row: Tax_settings? =
            db.taxQueries.selectTaxSettings(companyId).executeAsOneOrNull()
        return row?.let {
            TaxSettings(
                dauerfristverlaengerung = it.dauerfristverlaengerung != 0L,
                sondervorauszahlungCents = it.sondervorauszahlung_cents,
                datevFestschreibung = it.datev_festschreibung != 0L,
            )
        } ?: TaxSettings()
    }

    fun save(db: JalleTixDatabase, companyId: String, settings: TaxSettings) {
        db.taxQueries.upsertTaxSettings(
            company_id = companyId,
            dauerfristverlaengerung = if (settings.dauerfristverlaengerung) 1L else 0L,
            sondervorauszahlung_cents = settings.sondervorauszahlungCents,
            datev_festschreibung = if (settings.datevFestschreibung) 1L else 0L,
        )
    }
}
