package de.jalletix.domain.search

import de.jalletix.core.ids.AppClock
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.domain.session.CompanySession
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Instant

/** Brücke zwischen dem Index ([DbSearchIndexer]) und der UI. Hält den lokalen Index der geöffneten Firma frisch (Delta-Sync über den letzten Sync-Zeitpunkt) und führt Suchen + das Zuletzt-Besucht-Gedächtnis pro Arbeitsbereich. */
class SearchService(
    private val session: CompanySession,
    private val registry: AppRegistryDatabase,
    private val clock: AppClock,
) {
    /** Zeitpunkt des letzten Index-Sync pro Firma (Arbeitsbereich + Firma). Überlebt Firmenwechsel innerhalb der Sitzung. */
    private val lastSync = ConcurrentHashMap<String, Instant>()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sorgt dafür, dass der Index der aktuell geöffneten Firma vorhanden und aktuell ist:
     * beim ersten Öffnen einer Firma ein Voll-Aufbau, danach nur das Delta seit dem letzten Sync.
     * Ohne geöffnete Firma No-Op.
     */
    fun ensureIndexed() {
        val open = session.current.value ?: return
        // Workspace and company together, so the same company id in two workspaces keeps separate
        // sync times.
        val key = "${open.workspaceId}@${open.companyId}"
        // OCR-Volltext der Dokumente liegt als Datei im Artefaktordner – beide Sync-Pfade sollen ihn mit-indizieren.
        DbSearchIndexer.ocrTextSource = OcrTextSource { sha ->
            val file = File(open.paths.documentsDerivedDir(open.companyId), "$sha.txt")
            if (file.isFile) file.readText() else null
        }
        // The time is taken before indexing, so rows changed while the sync runs fall inside the
        // next delta instead of being skipped.
        val now = clock.now()
        val since = lastSync[key]
        if (since == null) {
            DbSearchIndexer.reindexAll(open.database)
        } else {
            // 2 s Sicherheitsrand gegen Gleichstand am Zeitstempel-Rand.
            val margin = Instant.fromEpochSeconds(since.epochSeconds - 2)
            DbSearchIndexer.sync(open.database, margin)
        }
        // This is only stored after the indexing returns; if it throws, the next call repeats the
        // same full build or delta.
        lastSync[key] = now
    }

    /** Voller Neuaufbau des Index der aktuell geöffneten Firma (z. B. nach großem Restore). */
    fun rebuild() {
        val open = session.current.value ?: return
        DbSearchIndexer.reindexAll(open.database)
        lastSync["${open.workspaceId}@${open.companyId}"] = clock.now()
    }

    /** Führt die Freitext-Suche über den Index der geöffneten Firma aus. Leere Eingabe oder keine Firma → leeres Ergebnis. */
    fun search(query: String, perGroup: Int = 6, limit: Int = 60): SearchResults {
        val started = System.nanoTime()
        val open = session.current.value
            ?: return SearchResults(query = query, groups = emptyList(), elapsedMillis = 0)
        val expr = SearchQueryBuilder.matchExpression(query)
            ?: return SearchResults(query = query, groups = emptyList(), elapsedMillis = 0)

        val ranked = try {
            // The limit caps all types together before grouping, so a group can end up smaller
            // than perGroup.
            open.database.searchQueries.searchRanked(expr, limit.toLong())
                .executeAsList()
        } catch (_: Exception) {
            // Sehr exotischer/zerschossener Eingabetext staucht der FTS-Parser → robust nichts statt Absturz.
            emptyList()
        }
        val rows: List<IndexedRow> = ranked
            .mapNotNull { DbSearchIndexer.parse(it.entity_type, it.entity_id, it.title, it.body) }

        val hits = rows.map { r ->
            SearchHit(type = r.type, id = r.id, title = r.title,
                subtitle = r.subtitle ?: fallbackSubtitle(r), amount = r.amount, ref = r.ref)
        }
        // Nach Typ gruppieren (feste Reihenfolge), je Gruppe begrenzen; leere Gruppen weglassen.
        val groups = GROUP_ORDER.mapNotNull { type ->
            val inType = hits.filter { it.type == type }.take(perGroup)
            if (inType.isEmpty()) null else SearchGroup(type, inType)
        }
        return SearchResults(query = query, groups = groups, elapsedMillis = (System.nanoTime() - started) / 1_000_000)
    }

    /** Untertitel verdient nur der Beleg-Eintrag eine kleine Nachschlage-Abfrage (Format + Datum); sonst bleibt’s leer. */
    private fun fallbackSubtitle(row: IndexedRow): String? {
        if (row.type != SearchEntityType.DOCUMENT) return null
        val db = session.current.value?.database ?: return null
        // This runs one extra query for each document hit.
        val doc = db.documentsQueries.selectDocumentById(row.id).executeAsOneOrNull() ?: return null
        return listOfNotNull(doc.format_tag ?: doc.mime_type, doc.document_date?.toString()).joinToString(" · ")
    }

    // ── Zuletzt besucht ──────────────────────────────────────────────────────────────────────────

    private fun recentKey(): String = "search.recent.${session.current.value?.workspaceId ?: "none"}"

    fun recent(): List<RecentItem> {
        val raw = registry.registryQueries.selectAppPref(recentKey()).executeAsOneOrNull() ?: return emptyList()
        // Unreadable stored JSON yields an empty list, and the next remember overwrites it.
        return runCatching { json.decodeFromString(ListSerializer(RecentItem.serializer()), raw) }.getOrNull().orEmpty()
    }

    /** Merkt einen geöffneten Treffer vorne ein (ohne Duplikat), auf [MAX_RECENT] gekappt. */
    fun remember(hit: SearchHit) {
        val item = RecentItem(hit.type.name, hit.id, hit.title, hit.subtitle, hit.ref)
        // Type and id identify an entry, so opening a known hit again moves it to the front.
        val merged = (listOf(item) + recent().filterNot { it.type == item.type && it.id == item.id }).take(MAX_RECENT)
        registry.registryQueries.upsertAppPref(recentKey(), json.encodeToString(ListSerializer(RecentItem.serializer()), merged))
    }

    fun clearRecent() { registry.registryQueries.deleteAppPref(recentKey()) }

    companion object {
        const val MAX_RECENT = 8
        val GROUP_ORDER = listOf(
            SearchEntityType.CUSTOMER, SearchEntityType.SUPPLIER, SearchEntityType.SALES_DOCUMENT,
            SearchEntityType.INCOMING_INVOICE, SearchEntityType.DOCUMENT, SearchEntityType.CATALOG_ITEM,
            SearchEntityType.BANK_TRANSACTION, SearchEntityType.JOURNAL_ENTRY, SearchEntityType.NOTE,
        )
    }
}
