package de.jalletix.data.driver

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import de.jalletix.data.DataLog

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

import kotlin.time.Clock

/**
 * Gleicht die Ziel-Datenbank mit dem Soll-Schema ab — ohne "v1 → v2 → …"-Kette.
 *
 * Das Ziel-Schema wird in einer ERSTELLTEN Referenz-DB (im Speicher) materialisiert
 * und direkt per `sqlite_master` mit der Ist-DB verglichen. Eine Installation wird
 * so immer auf das ganze Ziel-Schema gebracht, egal wie alt ihre Datei ist.
 *
 * Was abgeglichen wird:
 *  - Tabellen/FTS-Tabellen, die fehlen, werden angelegt.
 *  - Spalten, die `CREATE TABLE` ergänzt, werden per `ALTER TABLE ADD COLUMN`
 *    nachgezogen (Defaults werden übernommen, fehlt einer, wird ein neutraler
 *    Unbestimmt-Wert gesetzt — SQLite verlangt `NOT NULL` sonst `DEFAULT`).
 *  - Indizes, Views und Trigger werden per Namen verglichen; weicht die
 *    Definition ab, wird neu angelegt.
 *
 * Nicht automatisch: fehlende Primärschlüsselspalten; sie landen als
 * [Plan.notes] im Log. Geänderte Spaltentypen und entfernte Spalten werden
 * nicht abgeglichen.
 */
class SchemaReconciler(
    /** Das Soll-Schema. */
    private val schema: SqlSchema<QueryResult.Value<Unit>>,
    /**
     * Schreibt zusätzliches SQL in die Referenz-DB, nach dem Soll-Schema.
     */
    private val extras: (SqlDriver) -> Unit = {},
) {
    /** Der errechnete Abgleich; [statements] sind die nötigen SQL-Anweisungen. */
    data class Plan(
        val statements: List<String>,
        /** Nur gemerkt, nicht automatisch gelöst (fehlende Primärschlüsselspalte). */
        val notes: List<String>,
    ) {
        /**
         * Only statements count. A plan with notes but no statements is empty, and reconcile
         * returns it before logging the notes.
         */
        val isEmpty get() = statements.isEmpty()
    }

    /** Nur die Analyse: das Delta zwischen Ziel-Schema und [target]. */
    fun plan(target: SqlDriver): Plan {
        // The reference DB is closed in finally, so a failing create() or extras call does not
        // leave it open.
        val reference = JdbcSqliteDriver("jdbc:sqlite:")
        return try {
            schema.create(reference)
            // extras runs after schema.create, so its SQL can refer to the schema's tables.
            // Anything it creates becomes part of the target.
            extras(reference)
            diff(reference, target)
        } finally {
            reference.close()
        }
    }

    /**
     * Analyse UND — falls nötig — Anwenden. Vorher wird die Datei gesichert,
     * sofern [dbFile] und [backupDir] gesetzt sind und die Datei existiert.
     *
     * [backupDir] null = kein Sicherheitsnetz (Datei ist nicht eigentlich
     * vorhanden, z. B. `:memory:`).
     */
    fun reconcile(
        target: SqlDriver,
        dbFile: File?,
        backupDir: File?,
    ): Plan {
        val plan = plan(target)
        if (plan.isEmpty) return plan

        val fileName = dbFile?.name ?: "Datenbank"
        DataLog.info("Schema", "Schema-Abgleich: ${plan.statements.size} Änderung(en) an $fileName")
        // WAL-Inhalte in die Hauptdatei bringen, BEVOR der Schnappschuss kommt —
        // sonst fehlten ihm die noch nicht übernommenen Änderungen.
        if (dbFile != null && backupDir != null && dbFile.exists()) {
            // A failed checkpoint is ignored, and the copy still goes ahead.
            runCatching { target.execute(null, "PRAGMA wal_checkpoint(TRUNCATE)", 0).value }
            backupDir.mkdirs()
            // Colons become hyphens, so a time like 10:15:30 turns into 10-15-30 in the file name.
            val stamp = Clock.System.now().toString().replace(":", "-")
            val snapshot = java.io.File(backupDir, "${dbFile.nameWithoutExtension}-pre-schema-$stamp.db")
            // Without REPLACE_EXISTING, the copy throws if the snapshot name already exists. In
            // that case no statement runs.
            Files.copy(dbFile.toPath(), snapshot.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
        }
        // EINE Transaktion: ein Fehler mittendrin lässt das Schema nicht halb da.
        object : TransacterImpl(target) {}.transaction {
            // If any statement fails, the transaction rolls back and the exception propagates. The
            // notes are then not logged.
            plan.statements.forEach { target.execute(null, it, 0).value }
        }
        plan.notes.forEach { DataLog.info("Schema", it) }
        return plan
    }

    private data class MasterEntry(
        val type: String,
        val name: String,
        val table: String,
        val sql: String?,
    )

    private data class Column(
        val name: String,
        val type: String,
        val notNull: Boolean,
        val default: String?,
        val pk: Boolean,
    )

    private fun diff(reference: SqlDriver, target: SqlDriver): Plan {
        val want = master(reference)
        /**
         * The key is type plus name, so a table and an index with the same name do not collide.
         */
        val have = master(target).associateBy { it.type to it.name }

        /**
         * The list order is the run order. Tables and columns come first, then the indexes, views
         * and triggers that depend on them.
         */
        val statements = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // Virtual tables missing from the target create their own shadow tables.
        val newVirtual = want.filter {
            it.type == "table" && have["table" to it.name] == null &&
                it.sql?.contains("VIRTUAL TABLE", ignoreCase = true) == true
        }.map { it.name.lowercase() }

        // 1) Tabellen (ohne interne sqlite_-Tabellen).
        for (table in want.filter { it.type == "table" && !it.name.startsWith("sqlite_") }) {
            if (have[table.type to table.name] == null) {
                if (isShadowOf(table.name, newVirtual)) continue
                statements += table.sql!!
            } else {
                // Virtuelle Tabellen (z. B. FTS) werden nicht spaltenweise abgeglichen.
                if (table.sql!!.contains("VIRTUAL TABLE", ignoreCase = true)) continue
                // 2) Vorhandene Tabelle: fehlende Spalten ergänzen.
                val ist = columns(target, table.name).map { it.name.lowercase() }.toSet()
                for (column in columns(reference, table.name)) {
                    if (column.name.lowercase() in ist) continue
                    if (column.pk) {
                        // Primärschlüsselspalten lassen sich per ALTER TABLE nicht ergänzen.
                        notes += "Spalte ${table.name}.${column.name} ist Teil des Primärschlüssels " +
                            "und kann nicht ergänzt werden"
                        continue
                    }
                    // The new column is appended at the end of the table, in reference order.
                    statements += addColumnSql(table.name, column)
                }
            }
        }
        // 3) Indizes, Views, Trigger — per Name; weicht die Definition ab: neu anlegen.
        for (type in listOf("index", "view", "trigger")) {
            for (entry in want.filter { it.type == type && it.sql != null }) {
                val actual = have[type to entry.name]
                if (actual == null) {
                    statements += entry.sql!!
                } else if (normalize(actual.sql) != normalize(entry.sql)) {
                    // An object with the same name must be dropped before its new CREATE statement
                    // can run.
                    statements += "DROP ${type.uppercase()} IF EXISTS \"${entry.name}\""
                    statements += entry.sql!!
                }
            }
        }
        return Plan(statements, notes)
    }

    /** True if [name] is a shadow table that one of [virtualNames] creates itself. */
    private fun isShadowOf(name: String, virtualNames: List<String>): Boolean {
        val lower = name.lowercase()
        val suffixes = setOf("content", "data", "idx", "docsize", "config", "segments", "segdir", "stat")
        return virtualNames.any { v -> lower.startsWith("${v}_") && lower.removePrefix("${v}_") in suffixes }
    }

    /** `ALTER TABLE … ADD COLUMN` — in SQLite stets am Ende angefügt. */
    private fun addColumnSql(table: String, column: Column): String {
        // A column declared without a type shows an empty type in table_info.
        val type = column.type.ifBlank { "TEXT" }
        // An explicit default always wins. A NOT NULL column without one gets a neutral value. A
        // nullable column gets no DEFAULT clause.
        val default = column.default ?: if (column.notNull) neutralDefault(type) else null
        return buildString {
            append("ALTER TABLE \"$table\" ADD COLUMN \"${column.name}\" $type")
            if (column.notNull) append(" NOT NULL")
            if (default != null) append(" DEFAULT $default")
        }
    }

    /** Neutraler Unbestimmt-Wert für bestandsfüllende NOT-NULL-Spalten. */
    private fun neutralDefault(type: String): String = when {
        // "INTEGER", "BIGINT" and "NUMERIC" give 0. "TEXT" or a blank type, already changed to
        // "TEXT", gives ''.
        type.contains("INT", ignoreCase = true) ||
            type.contains("REAL", ignoreCase = true) ||
            type.contains("NUM", ignoreCase = true) -> "0"
        else -> "''"
    }

    /** Whitespace-verdichtet und lowercase, damit kosmetische Abweichungen nicht zählen. */
    private fun normalize(sql: String?): String =
        (sql ?: "").replace(Regex("\\s+"), " ").trim().lowercase()

    private fun master(driver: SqlDriver): List<MasterEntry> =
        driver.executeQuery(
            identifier = null,
            sql = "SELECT type, name, tbl_name, sql FROM sqlite_master " +
                "WHERE name NOT LIKE 'sqlite_%'",
            mapper = { cursor ->
                val out = mutableListOf<MasterEntry>()
                while (cursor.next().value) {
                    out += MasterEntry(
                        type = cursor.getString(0)!!,
                        name = cursor.getString(1)!!,
                        table = cursor.getString(2)!!,
                        sql = cursor.getString(3),
                    )
                }
                QueryResult.Value(out)
            },
            parameters = 0,
        ).value

    private fun columns(driver: SqlDriver, table: String): List<Column> =
        driver.executeQuery(
            identifier = null,
            // Tabellennamen stammen hier nur aus sqlite_master — keine Nutzereingabe.
            sql = "PRAGMA table_info(\"$table\")",
            mapper = { cursor ->
                val out = mutableListOf<Column>()
                while (cursor.next().value) {
                    out += Column(
                        name = cursor.getString(1)!!,
                        type = cursor.getString(2) ?: "",
                        notNull = (cursor.getLong(3) ?: 0L) == 1L,
                        default = cursor.getString(4),
                        pk = (cursor.getLong(5) ?: 0L) > 0L,
                    )
                }
                QueryResult.Value(out)
            },
            parameters = 0,
        ).value
}
