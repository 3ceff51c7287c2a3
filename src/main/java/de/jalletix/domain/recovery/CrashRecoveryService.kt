/*
 * Detects whether the previous run ended without a regular exit by checking for a lock file in the
 * data root that holds the session start time. The time of that crashed session is kept in
 * crashedSessionStart and is shared by all methods. markStarted must run at startup, before find,
 * and markCleanExit must run on a regular shutdown. find merges unsaved sales drafts with
 * DraftStore entries of the current workspace, keeps only those changed since the crashed start,
 * and sorts them newest first. discard deletes each item from its own source and then clears the
 * card.
 */
package de.jalletix.domain.recovery

import de.jalletix.core.ids.AppClock
import de.jalletix.domain.logging.Log
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.session.CompanySession
import java.io.File
import kotlin.time.Instant

/**
 * Wiederherstellung nach App-Abstürzen. Führt zwei Quellen zusammen:
 * die ungespeicherten Belegentwürfe und die Einträge des [DraftStore].
 *
 * Erkennung: Beim Start wird ein `session.lock` im Daten-Root geprüft —
 * existiert es noch, fehlt der reguläre Ausstieg (Absturz/Kill).
 */
class CrashRecoveryService(
    private val root: File,
    private val session: CompanySession,
    private val sales: DraftSalesDocumentUseCase,
    private val store: DraftStore,
    private val clock: AppClock,
) {
    /**
     * The lock exists from markStarted until markCleanExit, so finding it at the next start means
     * markCleanExit never ran.
     */
    private val lock: File get() = File(root, "session.lock")

    /** Startzeitpunkt der abgebrochenen Sitzung (aus dem Lock-File), gesetzt von markStarted. */
    @Volatile
    var crashedSessionStart: Instant? = null
        private set

    /** Beim Start aufrufen. Liefert true, wenn eine unsaubere Vorsitzung vorlag. */
    fun markStarted(): Boolean {
        // The old lock must be checked before the write below replaces it with the new start time.
        val unclean = lock.isFile
        crashedSessionStart = if (unclean) {
            // If the content is not a parseable Instant, for example empty or cut off, the file's
            // modification time is used instead.
            runCatching { Instant.parse(lock.readText().trim()) }.getOrNull()
                ?: Instant.fromEpochMilliseconds(lock.lastModified())
        } else {
            null
        }
        // Write failures are swallowed, so the next start cannot detect a crash of this session.
        runCatching {
            root.mkdirs()
            lock.writeText(clock.now().toString())
        }
        if (unclean) Log.warn("Recovery", "Vorherige Sitzung wurde nicht regulär beendet")
        return unclean
    }

    fun markCleanExit() {
        runCatching { lock.delete() }
        crashedSessionStart = null
    }

    /** Karte als erledigt markieren, ohne Entwürfe zu verwerfen. */
    fun dismiss() {
        crashedSessionStart = null
    }

    fun hasCompany(): Boolean = session.current.value != null

    /** Alle wiederherstellbaren Arbeiten rückwärts chronologisch. */
    fun find(): List<RecoverableDraft> {
        // A null start means no crash was detected, or the card was dismissed, so nothing is
        // offered.
        val since = crashedSessionStart ?: return emptyList()
        val oc = session.current.value ?: return emptyList()
        // A failing sales query yields no sales drafts instead of aborting, and the store drafts
        // are still listed.
        val fromSales = runCatching { sales.listUnsavedDrafts() }
            .getOrElse { emptyList() }
            .filter { it.updatedAt >= since }
            .map { d ->
                val customer = d.customerId?.let(::customerName)
                // Three lines give "3 Positionen", and the subtitle becomes "<customer> · 3
                // Positionen", or null when both parts are missing.
                val lines = if (d.lines.isNotEmpty()) "${d.lines.size} Positionen" else null
                RecoverableDraft(
                    source = "SALES",
                    id = d.id,
                    title = "${docTypeLabel(d.docType.name)}-Entwurf",
                    subtitle = listOfNotNull(customer, lines).joinToString(" · ").ifBlank { null },
                    updatedAt = d.updatedAt,
                    target = d.docType.name,
                )
            }
        // Store entries with an unparseable timestamp get the current time, so they sort first and
        // normally pass the filter.
        val fromStore = store.list(oc.workspaceId)
            .map { d ->
                RecoverableDraft(
                    source = "STORE",
                    id = d.key,
                    title = d.title,
                    subtitle = null,
                    updatedAt = runCatching { Instant.parse(d.updatedAt) }.getOrElse { clock.now() },
                    target = d.route,
                )
            }
            // Nur Entwürfe aus der abgebrochenen Sitzung.
            .filter { it.updatedAt >= since }
        // Both sources come in their own order, so the merged list is sorted again.
        return (fromSales + fromStore).sortedByDescending { it.updatedAt }
    }

    fun discard(items: List<RecoverableDraft>) {
        // Without an active company nothing is deleted and the card stays, because dismiss is not
        // reached.
        val oc = session.current.value ?: return
        items.forEach { item ->
            if (item.source == "SALES") {
                // A draft that fails to delete is logged and skipped, so the other items are still
                // processed.
                runCatching { sales.deleteDraft(item.id) }
                    .onFailure { Log.warn("Recovery", "Entwurf konnte nicht verworfen werden", it) }
            } else {
                store.remove(oc.workspaceId, item.id)
            }
        }
        // Clearing the start makes later find calls return an empty list.
        dismiss()
    }

    /**
     * A non-blank company name wins, otherwise first and last name are joined. A blank result or
     * any database error gives null.
     */
    private fun customerName(id: String): String? = runCatching {
        session.requireDb().contactsQueries.selectCustomerById(id).executeAsOneOrNull()?.let { c ->
            c.company_name?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(c.first_name, c.last_name).joinToString(" ")
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        /**
         * Unknown type names are returned unchanged.
         */
        fun docTypeLabel(name: String): String = when (name) {
            "RECHNUNG" -> "Rechnung"
            "ANGEBOT" -> "Angebot"
            "AUFTRAGSBESTAETIGUNG" -> "Auftrag"
            "LIEFERSCHEIN" -> "Lieferschein"
            "GUTSCHRIFT" -> "Gutschrift"
            "ABSCHLAGSRECHNUNG" -> "Abschlagsrechnung"
            "SCHLUSSRECHNUNG" -> "Schlussrechnung"
            "MAHNUNG" -> "Mahnung"
            else -> name
        }
    }
}
