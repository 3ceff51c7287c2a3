/*
 * Stores drafts as JSON files per workspace and key, stamping each one with the clock time at put.
 * put writes a temporary file and then moves it over the target. list reads every .json file of a
 * workspace, skips unreadable ones and returns them newest first.
 */
package de.jalletix.domain.recovery

import de.jalletix.core.ids.AppClock
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Atomarer JSON-Store für Entwürfe.
 *
 * Datei: `<root>/drafts/<workspaceId>/<key>.json`, geschrieben über eine
 * temporäre Datei plus `Files.move(REPLACE_EXISTING)` — ein Absturz
 * mitten im Schreiben hinterlässt höchstens die (ignorierte) .tmp-Datei,
 * nie einen halben Bestand.
 */
class DraftStore(
    private val root: File,
    private val clock: AppClock,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private fun dir(workspaceId: String) = File(root, "drafts/$workspaceId")

    /**
     * Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_', so "a/b" and "a:b" share the
     * file "a_b.json".
     */
    private fun file(workspaceId: String, key: String): File =
        File(dir(workspaceId), key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    fun put(
        workspaceId: String,
        key: String,
        kind: String,
        title: String,
        payload: String,
        route: String? = null,
    ) {
        // updatedAt is stored as text, and list sorts these strings lexicographically.
        val d = StoredDraft(key, kind, title, clock.now().toString(), payload, route)
        val target = file(workspaceId, key)
        target.parentFile.mkdirs()
        // The name ends in ".json.tmp", so list's ".json" filter skips leftovers.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(json.encodeToString(StoredDraft.serializer(), d))
        Files.move(
            tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun get(workspaceId: String, key: String): StoredDraft? =
        read(file(workspaceId, key))

    /** Rückwärts chronologisch — zuletzt bearbeitetes zuerst. */
    fun list(workspaceId: String): List<StoredDraft> =
        dir(workspaceId).listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull(::read)
            .sortedByDescending { it.updatedAt }

    fun remove(workspaceId: String, key: String) {
        file(workspaceId, key).delete()
    }

    /**
     * Any read or parse error yields null, so list skips corrupt files and get returns null.
     */
    private fun read(f: File): StoredDraft? = runCatching {
        json.decodeFromString(StoredDraft.serializer(), f.readText())
    }.getOrNull()
}
