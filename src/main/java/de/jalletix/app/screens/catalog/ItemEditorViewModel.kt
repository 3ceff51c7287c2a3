/*
 * Drives a catalog item editor screen. load fills a single ItemEditorUiState with the company's
 * units, tax codes and accounts and, when given an item id, with that stored item's fields; the
 * setters then change one field at a time. save parses the net price text, builds a
 * CatalogItemInput and runs either the create or the update use case, depending on whether the
 * state already holds an item id. Both load and save read the database and company id from the
 * injected CompanySession on each call. A missing item, an unparsable price or a failed outcome
 * puts an AppError into the state, where it stays until dismissError clears it.
 */
package de.jalletix.app.screens.catalog

import androidx.lifecycle.ViewModel
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.money.UnitPrice
import de.jalletix.domain.catalog.CatalogItemInput
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.domain.catalog.CreateCatalogItemUseCase
import de.jalletix.domain.catalog.GetCatalogItemUseCase
import de.jalletix.domain.catalog.ListAccountOptionsUseCase
import de.jalletix.domain.catalog.ListTaxCodeOptionsUseCase
import de.jalletix.domain.catalog.ListUnitsUseCase
import de.jalletix.domain.catalog.UpdateCatalogItemUseCase
import de.jalletix.domain.session.CompanySession
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Passed as the profile argument to both the create and the update use case.
 */
private const val PROFILE = "local"

/**
 * ViewModel für den Artikel-Editor. Hält den Bearbeitungszustand als [ItemEditorUiState] und
 * speichert über die Use-Cases. Öffnen und Speichern nutzen denselben injizierten [CompanySession].
 */
class ItemEditorViewModel(private val session: CompanySession) : ViewModel() {

    private val getItem = GetCatalogItemUseCase()
    private val createUseCase = CreateCatalogItemUseCase()
    private val updateUseCase = UpdateCatalogItemUseCase()
    private val listUnits = ListUnitsUseCase()
    private val listTaxCodes = ListTaxCodeOptionsUseCase()
    private val listAccounts = ListAccountOptionsUseCase()

    /**
     * The only source of editor state: every method replaces the whole value with a modified copy,
     * and the UI observes it through state.
     */
    private val _state = MutableStateFlow(ItemEditorUiState())
    val state: StateFlow<ItemEditorUiState> = _state.asStateFlow()

    /** Lädt die Auswahllisten und, bei [itemId] != null, den Artikel zum Bearbeiten. */
    fun load(itemId: String?) {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val units = listUnits.execute(db, companyId)
        val taxCodes = listTaxCodes.execute(db, companyId)
        val accounts = listAccounts.execute(db, companyId)
        if (itemId == null) {
            _state.value = ItemEditorUiState(
                loading = false,
                units = units,
                taxCodes = taxCodes,
                accounts = accounts,
                // Standard 19 % für einen neuen Artikel, sofern der USt-Code vorhanden ist.
                vatCodeId = taxCodes.firstOrNull { it.code == "UST19" }?.id
            )
        } else {
            // A null result means no item exists for this id, which is reported as an error
            // instead of filling the form.
            val detail = getItem.execute(db, itemId)
            if (detail == null) {
                // Copies the current state and only ends loading and sets the error, so the option
                // lists loaded above are not put into the state on this path.
                _state.value = _state.value.copy(
                    loading = false,
                    error = AppError(
                        "Der Artikel wurde nicht gefunden.",
                        "Er wurde möglicherweise bereits gelöscht.",
                        "Bitte laden Sie die Liste neu.",
                        false
                    )
                )
                return
            }
            val item = detail.item
            // Builds a fresh state rather than a copy, so any field not listed here takes its
            // ItemEditorUiState default.
            _state.value = ItemEditorUiState(
                loading = false,
                itemId = item.id,
                usageCount = detail.usageCount,
                sku = item.sku.orEmpty(),
                name = item.name,
                description = item.description.orEmpty(),
                itemType = item.itemType,
                unitId = item.unitId,
                netPriceText = item.netPrice.toPlainString().replace('.', ','),
                vatCodeId = item.vatCodeId,
                revenueAccountId = item.revenueAccountId,
                costAccountId = item.costAccountId,
                active = item.active,
                notes = item.notes.orEmpty(),
                units = units,
                taxCodes = taxCodes,
                accounts = accounts
            )
        }
    }

    /**
     * Setters store raw input without checks; validation only happens in save.
     */
    fun setSku(v: String) { _state.value = _state.value.copy(sku = v) }
    fun setName(v: String) { _state.value = _state.value.copy(name = v) }
    fun setDescription(v: String) { _state.value = _state.value.copy(description = v) }
    fun setItemType(v: CatalogItemType) { _state.value = _state.value.copy(itemType = v) }
    fun setUnitId(v: String?) { _state.value = _state.value.copy(unitId = v) }
    fun setNetPriceText(v: String) { _state.value = _state.value.copy(netPriceText = v) }
    fun setVatCodeId(v: String?) { _state.value = _state.value.copy(vatCodeId = v) }
    fun setRevenueAccountId(v: String?) { _state.value = _state.value.copy(revenueAccountId = v) }
    fun setCostAccountId(v: String?) { _state.value = _state.value.copy(costAccountId = v) }
    fun setActive(v: Boolean) { _state.value = _state.value.copy(active = v) }
    fun setNotes(v: String) { _state.value = _state.value.copy(notes = v) }

    /** Validiert und speichert den Artikel. Setzt [ItemEditorUiState.saved] bei Erfolg. */
    fun save() {
        val current = _state.value
        // Any exception from parsing becomes a user-facing error that quotes the entered text.
        val netPrice = runCatching { UnitPrice.parseGerman(current.netPriceText) }.getOrElse {
            _state.value = current.copy(
                error = AppError(
                    "Der Nettopreis ist ungültig.",
                    "\"${current.netPriceText}\" ist keine gültige Zahl.",
                    "Bitte geben Sie den Preis im Format 1.234,5678 ein.",
                    false
                )
            )
            // Returns before saving is set and before the session is touched, so nothing is
            // written.
            return
        }
        val input = CatalogItemInput(
            sku = current.sku.ifBlank { null },
            name = current.name,
            description = current.description.ifBlank { null },
            itemType = current.itemType,
            unitId = current.unitId,
            netPrice = netPrice,
            vatCodeId = current.vatCodeId,
            revenueAccountId = current.revenueAccountId,
            costAccountId = current.costAccountId,
            active = current.active,
            notes = current.notes.ifBlank { null }
        )
        _state.value = current.copy(saving = true)
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // One timestamp is taken per save and handed to whichever use case runs.
        val now: Instant = Clock.System.now()
        // A null itemId means a new item: create on the first save, update afterwards.
        val outcome = if (current.itemId == null) {
            createUseCase.execute(db, companyId, PROFILE, input, now)
        } else {
            updateUseCase.execute(db, companyId, PROFILE, current.itemId, input, now)
        }
        when (outcome) {
            is Outcome.Success -> _state.value =
                _state.value.copy(saving = false, itemId = outcome.value.id, saved = true)
            is Outcome.Failure -> _state.value =
                _state.value.copy(saving = false, error = outcome.error)
        }
    }

    /** Schließt eine sichtbare Fehleranzeige. */
    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }
}
