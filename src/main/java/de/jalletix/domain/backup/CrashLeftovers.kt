package de.jalletix.domain.backup

import de.jalletix.domain.logging.Log
import java.io.File

/**
 * Räumt Überreste auf, die Abstürze oder abgebrochene Vorgänge hinterlassen.
 */
object CrashLeftovers {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default age for mail folders.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    const val EXIT_MIN_AGE_MS = 30L * 60 * 1000

    /**
     * Entfernt alle `tmp/backup-*`- und `tmp/restore-*`-Ordner unter [root],
     * unabhängig von ihrem Alter.
     */
    fun sweepTemp(root: File): Int {
        // There is no age check, so a folder still in use by a running backup or restore is
        // removed too. A missing tmp folder gives null, counted as 0.
        val stale = File(root, "tmp").listFiles { f ->
            f.isDirectory &&
                (f.name.startsWith("backup-") || f.name.startsWith("restore-"))
        }.orEmpty()
        // Failed deletions are ignored, so the count includes folders that may remain.
        stale.forEach { it.deleteRecursively() }
        if (stale.isNotEmpty()) {
            Log.info("Backup", "${stale.size} Überreste abgebrochener Sicherungen/Wiederherstellungen entfernt")
        }
        return stale.size
    }

    /**
     * Räumt stehengebliebene E-Mail-Anhangordner auf (`tmp/mail/`), die
     * älter als [olderThanMs] sind.
     */
    fun sweepMailTemp(root: File, olderThanMs: Long = DAY_MS, now: Long = System.currentTimeMillis()): Int =
        sweepMailFolder(File(root, "tmp/mail"), olderThanMs, now)

    /** Rumpfmethode von `sweepMailTemp`. */
    fun sweepMailFolder(mailRoot: File, olderThanMs: Long, now: Long = System.currentTimeMillis()): Int {
        // This uses the folder's own timestamp, not its contents'. A folder that vanished reports
        // 0 and counts as old.
        val stale = mailRoot.listFiles { f ->
            f.isDirectory && (now - f.lastModified()) >= olderThanMs
        }.orEmpty()
        stale.forEach { it.deleteRecursively() }
        if (stale.isNotEmpty()) Log.info("Mail", "${stale.size} alte temporäre E-Mail-Anhänge entfernt")
        return stale.size
    }

    /**
     * Löscht verwaiste Teildateien von Sicherungen (`*.rdbackup.part`),
     * die älter als [minAgeMs] sind. Eine frische Teildatei kann einem Lauf
     * gehören, der gerade noch schreibt.
     */
    fun sweepPartFiles(folder: File, minAgeMs: Long = 60L * 60 * 1000, now: Long = System.currentTimeMillis()): Int {
        // The default is 3,600,000 ms (one hour). Only plain files are matched.
        val parts = folder.listFiles { f ->
            f.isFile && f.name.endsWith(".rdbackup.part") && now - f.lastModified() >= minAgeMs
        }.orEmpty()
        parts.forEach { it.delete() }
        if (parts.isNotEmpty()) {
            Log.info("Backup", "${parts.size} unvollständige Sicherungsdatei(en) entfernt")
        }
        return parts.size
    }
}
