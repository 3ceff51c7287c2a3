/*
 * Turns the open company's tables and documents into a portable export, either a zip or a plain
 * folder. export first writes each table as CSV and JSON into a temporary folder under the company
 * root. It then hashes the documents where they are, hashes the staged table files for SHA256SUMS,
 * builds the manifest, copies everything to the target and finally appends an audit entry. The
 * temporary folder is deleted in finally, whether the export succeeds or throws. csvCell and
 * jsonValue convert each cell for the two formats.
 */
package de.jalletix.domain.backup

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.domain.AppInfo
import de.jalletix.domain.RawSql
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.session.CompanySession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Exports the open company in a human-readable form: a `.zip` (or a plain folder) with a
 * `manifest.json`, one UTF-8 BOM `;`-CSV per table, an equivalent JSON per table,
 * `SHA256SUMS.txt`, and the company's documents under `documents/`.
 *
 * CSV cells that could be read as formulas get a leading `'`.
 */
class CompanyExportService(
    private val session: CompanySession,
    private val clock: AppClock,
) {
    private val json = Json { prettyPrint = true }

    /** Write the export to [target] (a `.zip` file or a target folder) and return its manifest. */
    fun export(target: File): ExportManifest {
        val oc = session.requireOpen()
        val driver = checkNotNull(oc.driver) { "the open company has no raw driver" }
        // A new id per call gives each export its own temporary folder under tmp.
        val tmp = File(oc.paths.root, "tmp/export-${IdGenerator.newId()}").apply { mkdirs() }
        try {
            // 1. Per table: CSV + equivalent JSON.
            val dataDir = File(tmp, "data").apply { mkdirs() }
            val tables = RawSql.userTables(driver).map { name ->
                val columns = RawSql.columns(driver, name)
                val csv = File(dataDir, "$name.csv")
                val jsonFile = File(dataDir, "$name.json")
                var rows = 0L
                csv.bufferedWriter().use { w ->
                    w.write('\uFEFF'.toString())                       // UTF-8 BOM
                    w.write(columns.joinToString(";") { csvCell(it) }); w.write("\r\n")
                    // All rows of a table are held here as JSON objects until the table has been
                    // read, so memory use grows with the table's size.
                    val objects = ArrayList<JsonObject>()
                    RawSql.forEachRow(driver, name, columns.size) { row ->
                        rows++
                        w.write(row.joinToString(";") { csvCell(it?.toString()) }); w.write("\r\n")
                        // Keys are column names by index; associate keeps only the last value if a
                        // name repeats.
                        objects.add(JsonObject(columns.indices.associate { i -> columns[i] to jsonValue(row[i]) }))
                    }
                    // The JSON is written only after forEachRow has finished, while the CSV writer
                    // is still open.
                    jsonFile.writeText(json.encodeToString(JsonArray.serializer(), JsonArray(objects)))
                }
                ExportTableEntry(name, rows, "data/$name.csv", "data/$name.json")
            }

            // 2. Documents, every file below the company's documents folder, sorted by path.
            val docsDir = File(oc.paths.companyDir(oc.companyId), "documents")
            // buildMap keeps insertion order, so the sorted order carries through to the manifest
            // and the zip; invariantSeparatorsPath gives '/' separators on any platform.
            val docFiles = buildMap<String, File> {
                if (docsDir.isDirectory) docsDir.walkTopDown().filter { it.isFile }.sortedBy { it.path }
                    .forEach { f -> put("documents/" + f.relativeTo(docsDir).invariantSeparatorsPath, f) }
            }

            val manifest = ExportManifest(
                appVersion = AppInfo.version,
                schemaVersion = 1L,
                companyId = oc.companyId,
                companyName = oc.company.name,
                createdAt = clock.now().toString(),
                tables = tables,
                documents = docFiles.map { (rel, f) -> ExportFileEntry(rel, BackupArchive.sha256(f), f.length()) },
            )
            val manifestText = json.encodeToString(ExportManifest.serializer(), manifest)
            // Only the table files are listed here, one "hash  path" line each; document hashes
            // live in the manifest instead.
            val sums = tables.flatMap { listOf(it.csv, it.json) }.joinToString("\n") { rel ->
                "${BackupArchive.sha256(File(tmp, rel))}  $rel"
            }

            // 3. Write the .zip, or the unzipped folder.
            if (target.extension.equals("zip", ignoreCase = true)) {
                target.parentFile?.mkdirs()
                // Documents are streamed with copyTo, while the manifest, sums and table files are
                // written from byte arrays held in memory.
                ZipOutputStream(target.outputStream().buffered()).use { zip ->
                    zip.putEntry("manifest.json", manifestText.toByteArray(Charsets.UTF_8))
                    zip.putEntry("SHA256SUMS.txt", "$sums\n".toByteArray(Charsets.UTF_8))
                    tables.forEach { t -> listOf(t.csv, t.json).forEach { rel -> zip.putEntry(rel, File(tmp, rel).readBytes()) } }
                    docFiles.forEach { (rel, f) ->
                        zip.putNextEntry(ZipEntry(rel)); f.inputStream().use { it.copyTo(zip) }; zip.closeEntry()
                    }
                }
            } else {
                target.mkdirs()
                File(target, "manifest.json").writeText(manifestText)
                File(target, "SHA256SUMS.txt").writeText("$sums\n")
                File(target, "data").mkdirs()
                // overwrite = true replaces files from a previous export into the same folder;
                // files from that export that aren't written again are left in place.
                tables.forEach { t -> listOf(t.csv, t.json).forEach { rel -> File(tmp, rel).copyTo(File(target, rel), overwrite = true) } }
                docFiles.forEach { (rel, f) -> File(target, rel).apply { parentFile.mkdirs() }.let { f.copyTo(it, overwrite = true) } }
            }

            // The audit entry is written only after the whole output succeeded; an exception
            // earlier skips it.
            AuditLog.append(oc.database, oc.companyId,
                profile = "local", entityType = "COMPANY", entityId = oc.companyId,
                operation = AuditOperation.EXPORT_COMPANY_DATA, now = clock.now(),
                metadataJson = """{"tables":${tables.size},"documents":${docFiles.size}}""")
            return manifest
        } finally {
            tmp.deleteRecursively()
        }
    }

    /** `;`-CSV cell, with RFC-4180 quoting + a leading `'` neutralizing formula injection. */
    private fun csvCell(value: String?): String {
        // null becomes an empty cell, the same as an empty string; the JSON copy keeps the
        // difference as JsonNull.
        if (value == null) return ""
        // && binds tighter than ||. So "=SUM(A1)" becomes "'=SUM(A1)" and "-abc" becomes "'-abc".
        // "-5" parses as a number and stays, and a lone "-" stays too.
        val neutralized =
            if (value.isNotEmpty() && value[0] in "=+@\t\r" || (value.startsWith("-") && value.length > 1 && value.toDoubleOrNull() == null)) "'$value"
            else value
        // Quoting runs after the ' prefix. For example, a;"b becomes "a;""b", wrapped in quotes
        // with the inner quote doubled.
        val needsQuotes = neutralized.any { it == ';' || it == '"' || it == '\n' || it == '\r' }
        return if (!needsQuotes) neutralized else "\"" + neutralized.replace("\"", "\"\"") + "\""
    }

    /**
     * Only Long stays a JSON number; any other type becomes its toString text.
     */
    private fun jsonValue(v: Any?): JsonPrimitive = when (v) {
        null -> JsonNull
        is Long -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    private fun ZipOutputStream.putEntry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name)); write(bytes); closeEntry()
    }
}
