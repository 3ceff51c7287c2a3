package de.jalletix.app.screens.purchases

import androidx.lifecycle.ViewModel

import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.session.CompanySession

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel of the expense editor.
 *
 * `account` = the category account's `"number name"`, or an em dash when the expense has no
 * category account. A missing archive entry on open is ignored instead of raising an error.
 */
class ExpenseEditorViewModel(
    private val session: CompanySession,
    private val repository: ExpenseRepository,
    private val archive: DocumentArchiveService,
) : ViewModel() {
    /**
     * Loading stays true and found false until load replaces the whole state.
     */
    private val _state = MutableStateFlow(ExpenseEditorUiState())
    val state: StateFlow<ExpenseEditorUiState> = _state.asStateFlow()

    fun load(id: String?) {
        if (id == null) {
            // A null id gets the same not-found state as an unknown one. Loading must be cleared
            // here, since the initial state keeps it true.
            _state.value = ExpenseEditorUiState(loading = false, found = false)
            return
        }

        val expense = repository.byId(id)

        if (expense == null) {
            _state.value = ExpenseEditorUiState(loading = false, found = false)
            return
        }

        val db = session.requireDb()
        // executeAsOneOrNull yields null when the id matches no account row, so a dangling
        // category reference also shows the em dash instead of throwing.
        val account = expense.category_account_id?.let { db.accountingQueries.selectAccountById(it).executeAsOneOrNull() }

        _state.value =
            ExpenseEditorUiState(
                loading = false,
                found = true,
                date = GermanFormat.date(expense.date),
                merchant = expense.merchant ?: "—",
                description = expense.description ?: "",
                account = account?.let { "${it.number} ${it.name}" } ?: "—",
                paymentMethod = expense.payment_method,
                net = GermanFormat.money(expense.net),
                vat = GermanFormat.money(expense.vat),
                gross = GermanFormat.money(expense.gross),
                documentId = expense.document_id,
                journalEntryId = expense.journal_entry_id,
            )
    }

    /** Öffnet den Beleg zur Einsicht über die systemeigene App; ein fehlender Archiv-Eintrag ist kein Fehlerpfad. */
    fun openOriginal() {
        // Reads the id from the last loaded state, so calling before load, or for an expense
        // without a document, does nothing.
        val documentId = _state.value.documentId ?: return
        val meta = archive.byId(documentId)
        if (meta != null) archive.openWithDefaultApp(meta)
    }
}
