package de.jalletix.data.workspace

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Zentrale Pfad‑Auflösung für alle persistenten App‑Daten.
 *
 * Durable Layout:
 *
 * <root>/
 *   ├─ app.db                            (Registry)
 *   ├─ logs/
 *   └─ Companies/<companyId oder workspaceId>/
 *         ├─ company.db
 *         ├─ documents/originals/<YYYY>/
 *         ├─ documents/derived/
 *         ├─ exports/
 *         └─ backups/
 *
 * Hinweis zur Root: Auf macOS unter Application Support/JalleTix,
 * auf Windows unter %APPDATA%/JalleTix, sonst unter ~/.jalletix.
 */
class WorkspacePaths(
    val root: File,
) {
    // companyId -> Directory-Name (workspaceId, sonst companyId)
    private val aliases = ConcurrentHashMap<String, String>()

    /** Bindet companyId an ein Workspace-Verzeichnis; bei gleicher ID wird der Alias entfernt. */
    fun bindWorkspace(companyId: String, workspaceId: String) {
        // Binding a company to its own ID drops the alias, so the map holds only real
        // redirections.
        if (companyId == workspaceId) aliases.remove(companyId) else aliases[companyId] = workspaceId
    }
    fun unbindWorkspace(companyId: String) { aliases.remove(companyId) }

    val registryDbFile: File get() = File(root, "app.db")
    val logsDir: File get() = File(root, "logs")
    val companiesDir: File get() = File(root, "Companies")

    fun companyDir(companyId: String): File {
        // Without a binding the directory name is companyId itself; every per-company path
        // resolves here, so rebinding redirects them all.
        val name = aliases[companyId] ?: companyId
        return File(companiesDir, name)
    }

    fun companyDbFile(companyId: String): File = File(companyDir(companyId), "company.db")

    fun documentsOriginalsDir(companyId: String, year: Int): File =
        File(companyDir(companyId), "documents/originals/$year")

    fun documentsDerivedDir(companyId: String): File =
        File(companyDir(companyId), "documents/derived")

    fun exportsDir(companyId: String): File = File(companyDir(companyId), "exports")

    fun backupsDir(companyId: String): File = File(companyDir(companyId), "backups")

    /** Legt die Firmen-Subordner an (ohne Jahresordner der Originale), falls noch nicht vorhanden. */
    fun ensureCompanyLayout(companyId: String) {
        // mkdirs also creates missing parents and returns false, without throwing, when the folder
        // already exists; results are ignored.
        companyDir(companyId).mkdirs()
        documentsDerivedDir(companyId).mkdirs()
        exportsDir(companyId).mkdirs()
        backupsDir(companyId).mkdirs()
    }

    fun ensureAppRoot() {
        root.mkdirs()
        logsDir.mkdirs()
        companiesDir.mkdirs()
    }

    companion object {
        /** Platform-default root. */
        fun defaultRoot(): File {
            val home = System.getProperty("user.home")
            // The name is lowercased before matching; "mac" is tested before "win".
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/JalleTix")
                // An unset APPDATA falls back to the home directory.
                os.contains("win") -> File(System.getenv("APPDATA") ?: home, "JalleTix")
                else -> File(home, ".jalletix")
            }
        }
    }
}
