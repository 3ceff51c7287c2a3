/*
 * Backs the settings audit-trail section by publishing one AuditSectionState through a StateFlow
 * that the UI reads. The constructor seeds the first page and value lists, then starts the chain
 * check as its own coroutine. Filter setters and page navigation change the state first and then
 * call loadPage, which rebuilds an AuditFilter from that state. The export applies the same filter
 * to a file the user picks.
 */
package de.jalletix.app.screens.audit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.app.util.FileChoosers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.ids.AppClock
import de.jalletix.domain.audit.AuditFilter
import de.jalletix.domain.audit.AuditHistoryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * Reine Verdrahtung der Prüfspur-Abteilung in den Einstellungen: Zustand,
 * Zeitraum-Vorgaben, Seiten­navigation und den CSV‑Export. Die eigentliche Protokollabfrage lebt in
 * [de.jalletix.domain.audit.AuditHistoryService].
 *
 * [refresh] lädt Kette, Werte­listen und aktive Seite zusammen; [goTo] und
 * [setPeriod]/[setOperation]/[setEntityType]/[setText] laden nur die Seite neu – die Kette steht
 * solange. Alle Lesearbeit ruht auf [kotlinx.coroutines.Dispatchers.IO].
 */
internal class AuditSectionViewModel(
    private val service: AuditHistoryService,
    private val clock: AppClock,
) : ViewModel() {

    private val _state = MutableStateFlow(AuditSectionState())

    /**
     * Holds only the newest filter-triggered page load, so a new filter change can cancel an older
     * one; goTo loads are not tracked here.
     */
    private var filterJob: Job? = null
    val state: StateFlow<AuditSectionState> = _state.asStateFlow()

    init {
        // Runs on the constructing thread, not on IO; if any call throws, the whole copy is
        // dropped and the initial state stays unchanged.
        runCatching {
            val seeded = _state.value
            _state.value = seeded.copy(
                page = service.page(filterOf(seeded), 0),
                entityTypes = service.entityTypes(),
                operations = service.operations(),
                loading = false,
            )
        }
        // Die Integritätsprüfung der Kette läuft getrennt im Hintergrund.
        viewModelScope.launch {
            // A failed check becomes null rather than an error, and chainChecking is cleared
            // either way.
            val chain = withContext(Dispatchers.IO) {
                runCatching { service.chainStatus() }.getOrNull()
            }
            _state.update { it.copy(chain = chain, chainChecking = false) }
        }
        // Every data-change notification triggers a full refresh, including the chain check.
        reloadOnDataChange { refresh() }
    }

    /**
     * The clock instant is converted in the system default time zone, so period boundaries follow
     * the local calendar day.
     */
    private fun today(): LocalDate = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Übersetzt den Zustand in einen [AuditFilter]. */
    private fun filterOf(s: AuditSectionState): AuditFilter {
        val today = today()
        // Worked example: if today is day 10 of a month, WEEK starts on day 4 and MONTH starts 29
        // days earlier; YEAR starts on 1 January, and ALL leaves the lower bound open.
        val from = when (s.period) {
            AuditPeriod.ALL -> null
            AuditPeriod.TODAY -> today
            AuditPeriod.WEEK -> today.minus(DatePeriod(days = 6)) // die letzten 7 Tage inkl. heute
            AuditPeriod.MONTH -> today.minus(DatePeriod(days = 29)) // 30 Tage inkl. heute
            AuditPeriod.YEAR -> LocalDate(today.year, 1, 1)
        }
        // The upper bound is always null, so every period runs up to the newest entry.
        return AuditFilter(
            entityType = s.entityType,
            operation = s.operation,
            from = from,
            to = null,
            text = s.text,
        )
    }

    /** Lädt Integritätsstatus, Werte­listen und die aktive Seite neu. */
    fun refresh() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val fresh = withContext(Dispatchers.IO) {
                // Only chainStatus has its own runCatching; if entityTypes or operations throws,
                // the whole triple becomes null.
                runCatching {
                    Triple(
                        runCatching { service.chainStatus() }.getOrNull(),
                        service.entityTypes(),
                        service.operations(),
                    )
                }.getOrNull()
            }
            // Lesefehler → Ladeanzeigen beenden, bisherigen Zustand behalten.
            if (fresh == null) {
                // The page is not reloaded on this path, and the old lists and chain status stay
                // in place.
                _state.update { it.copy(loading = false, chainChecking = false) }
                return@launch
            }
            _state.update {
                it.copy(
                    chain = fresh.first,
                    entityTypes = fresh.second,
                    operations = fresh.third,
                    chainChecking = false,
                )
            }
            // Runs after the lists are stored, so the page load sees the same state as the
            // refreshed lists.
            loadPage()
        }
    }

    /** Lädt nur die aktive Seite mit dem aktuellen Filter. */
    private suspend fun loadPage() {
        // Takes one snapshot, so the filter and page index always come from the same state.
        val s = _state.value
        val page = withContext(Dispatchers.IO) {
            runCatching {
                service.page(filterOf(s), s.pageIndex)
            }.getOrNull()
        }
        // If the read fails, the previous page stays visible, but loading is cleared in both
        // cases.
        _state.update { it.copy(page = page ?: it.page, loading = false) }
    }

    /** Setzt einen Filter um und lädt – wie jede Filter-Änderung – auf Seite 1 neu. */
    private fun changeFilter(change: (AuditSectionState) -> AuditSectionState) {
        // Resets the index in the same update, so the load cannot request a page that lay beyond
        // the old result.
        _state.update { change(it).copy(pageIndex = 0) }
        filterJob?.cancel()
        filterJob = viewModelScope.launch { loadPage() }
    }

    fun setPeriod(p: AuditPeriod) = changeFilter { it.copy(period = p) }

    fun setOperation(o: String?) = changeFilter { it.copy(operation = o) }

    fun setEntityType(t: String?) = changeFilter { it.copy(entityType = t) }

    fun setText(t: String) = changeFilter { it.copy(text = t) }

    fun goTo(index: Int) {
        val page = _state.value.page ?: return
        val last = page.pageCount - 1
        // Example: with 5 pages, index 9 becomes 4 and index -2 becomes 0.
        _state.update { it.copy(pageIndex = index.coerceIn(0, last)) }
        viewModelScope.launch { loadPage() }
    }

    /** „Protokoll exportieren" – mit dem aktuellen Filter. */
    fun exportCsv() {
        val defaultName = "JalleTix-Protokoll-${today()}.csv"
        // The chooser runs on the calling thread before any coroutine starts; if the user cancels,
        // nothing is exported.
        val target = FileChoosers.saveFile(title = "Protokoll exportieren", suggestedName = defaultName) ?: return
        // Captured when the export is requested, so later filter changes do not affect this
        // export.
        val filter = filterOf(_state.value)
        viewModelScope.launch {
            val feedback = withContext(Dispatchers.IO) {
                try {
                    val rows = service.exportCsv(target, filter)
                    SettingsFeedback("$rows Protokolleinträge nach ${target.name} exportiert.")
                } catch (e: Exception) {
                    // The second argument marks the message as an error; if the exception has no
                    // message, its class name is shown instead.
                    SettingsFeedback("Der Export ist fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}.", true)
                }
            }
            _state.update { it.copy(feedback = feedback) }
        }
    }
}
