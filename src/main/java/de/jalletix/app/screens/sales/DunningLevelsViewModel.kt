/*
 * Keeps a screen's dunning levels as editable text drafts and publishes them through a StateFlow.
 * load seeds the default levels, reads them off the main thread and turns each into name, fee and
 * days text. edit rewrites one draft in place. save parses and stores the drafts in order, stops
 * at the first problem and reports it as the error, and calls onSaved only when every draft
 * succeeded.
 */
package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.domain.sales.DunningUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DunningLevelsViewModel(
    private val dunning: DunningUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(DunningLevelsUiState())
    val state: StateFlow<DunningLevelsUiState> = _state.asStateFlow()

    fun load() {
        // Resetting first means old levels and any old error disappear while the new list loads.
        _state.value = DunningLevelsUiState()
        viewModelScope.launch {
            val levels = withContext(Dispatchers.Default) {
                runCatching {
                    dunning.seedDefaultLevels()
                    dunning.levels()
                }.getOrDefault(emptyList())
            }
            _state.value = DunningLevelsUiState(
                levels = levels.map { level ->
                    DunningLevelDraft(
                        config = level,
                        name = level.name,
                        fee = GermanFormat.decimalAsMoney(level.fee_cents.amount),
                        days = level.days_after_due.toString(),
                    )
                },
            )
        }
    }

    /**
     * An index outside the list changes no draft, yet the error is still cleared.
     */
    fun edit(index: Int, change: DunningLevelDraft.() -> DunningLevelDraft) {
        val s = _state.value
        _state.value = s.copy(
            levels = s.levels.mapIndexed { i, draft -> if (i == index) change(draft) else draft },
            error = null,
        )
    }

    fun save(onSaved: () -> Unit) {
        // The drafts are read before launching, so edits made during the save are not included.
        val drafts = _state.value.levels
        viewModelScope.launch {
            // Validates and stores each level in turn; the first problem becomes the error text.
            val error = withContext(Dispatchers.Default) {
                for (draft in drafts) {
                    val fee = runCatching {
                        Money.parseGerman(draft.fee.ifBlank { "0" })
                    }.getOrElse {
                        return@withContext "${draft.name}: Gebühr ist keine gültige Zahl."
                    }
                    // Surrounding spaces are ignored, so " 14 " gives 14, while "1,5" fails.
                    val days = draft.days.trim().toLongOrNull()
                        ?: return@withContext "${draft.name}: Tage müssen eine ganze Zahl sein."
                    val result = dunning.updateLevel(draft.config, draft.name, fee, days)
                    // Levels updated before a failure stay stored.
                    if (result is Outcome.Failure) return@withContext result.error.what
                }
                null
            }
            _state.value = _state.value.copy(error = error)
            if (error == null) onSaved()
        }
    }
}
