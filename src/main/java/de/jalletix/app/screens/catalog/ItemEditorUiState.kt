package de.jalletix.app.screens.catalog

import de.jalletix.core.error.AppError
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.domain.catalog.CatalogUnit
import de.jalletix.domain.catalog.TaxCodeOption

/**
 * UI state of the catalog item editor.
 *
 * Prices are held as the raw edit string ([netPriceText]).
 * Only a live [Money] gross preview is computed from it, for display.
 */
data class ItemEditorUiState(
    val loading: Boolean = true,
    /** `null` = new item. */
    val itemId: String? = null,
    val usageCount: Long = 0,
    // ---- Form fields ----
    val sku: String = "",
    val name: String = "",
    val description: String = "",
    val itemType: CatalogItemType = CatalogItemType.SERVICE,
    val unitId: String? = null,
    /** Default net unit price as typed, in German format. */
    val netPriceText: String = "0,00",
    val vatCodeId: String? = null,
    val revenueAccountId: String? = null,
    val costAccountId: String? = null,
    val active: Boolean = true,
    val notes: String = "",
    // ---- Dropdown sources ----
    val units: List<CatalogUnit> = emptyList(),
    val taxCodes: List<TaxCodeOption> = emptyList(),
    val accounts: List<AccountOption> = emptyList(),
    // ---- Control flow ----
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: AppError? = null,
) {
    val isNew: Boolean get() = itemId == null

    /** Live gross preview of the default price (net x (1 + rate)). Pure display. */
    val grossPreview: Money
        get() {
            // Any parse failure, such as empty or half-typed text, falls back to zero instead of
            // throwing, so the preview stays usable while the user edits.
            val net = runCatching { UnitPrice.parseGerman(netPriceText) }.getOrDefault(UnitPrice.ZERO)
            // With no VAT code chosen, or an id not in the loaded list, the rate is zero and the
            // preview equals the net price. On duplicate ids, the first match wins.
            val rate = taxCodes.firstOrNull { it.id == vatCodeId }?.rate ?: VatRate.ZERO
            // Example: a factor of 0.19 gives 1.19, so a net price of 100,00 previews as 119,00.
            val factor = Decimal.ONE + rate.factor()
            return Money.of(net.amount * factor)
        }
}
