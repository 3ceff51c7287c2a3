/*
 * Wraps native file and folder dialogs so callers get a File, a list, or null instead of handling
 * AWT and Swing state themselves. The save helpers build on top of this: saveBytes and
 * saveInBackground both get their target from saveFile, write the bytes, and post a result message
 * through SaveNotices. SaveNoticeHost renders those messages and removes each one five seconds
 * after it appears. FileDialog is modal, so every picker call blocks its caller until the dialog
 * closes. On macOS, openFolder changes a JVM-wide system property for the duration of the dialog,
 * and on other platforms it may switch the global Swing look and feel.
 */
package de.jalletix.app.util

import de.jalletix.domain.sandbox.SandboxFolders
import de.jalletix.ui.i18n.tr
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import javax.swing.JFileChooser
import javax.swing.UIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.jalletix.ui.components.ToastHost
import kotlinx.coroutines.delay

/**
 * Native OS dialogs built on AWT [FileDialog].
 * Folder picking on macOS uses the `apple.awt.fileDialogForDirectories`
 * flag via FileDialog; elsewhere a Swing [JFileChooser] in directories-only mode.
 */
object FileChoosers {

    /**
     * A missing os.name becomes "" and so counts as not macOS, and the check is a case-insensitive
     * substring, so "Mac OS X" matches.
     */
    private val isMac = System.getProperty("os.name").orEmpty().lowercase().contains("mac")

    /**
     * Open a single existing file. [extensions] is a list of bare extensions
     * (without dot) passed to the dialog as a `FilenameFilter`.
     */
    fun openFile(
        title: String,
        extensions: List<String> = emptyList(),
        startDir: File? = null,
    ): File? {
        val fd = FileDialog(null as Frame?, tr(title), FileDialog.LOAD)
        if (startDir?.isDirectory == true) fd.directory = startDir.absolutePath
        if (extensions.isNotEmpty()) {
            // Matching ignores case and requires the dot, so "Report.PDF" passes for "pdf" but
            // "xpdf" does not.
            fd.filenameFilter = FilenameFilter { _, name -> extensions.any { name.endsWith(".$it", true) } }
        }
        fd.isVisible = true
        // The dialog leaves file null when the user cancels, and that null is passed straight back
        // as the cancel signal.
        val name = fd.file ?: return null
        return File(fd.directory, name)
    }

    fun openFiles(title: String, extensions: List<String> = emptyList(), startDir: File? = null): List<File> {
        val fd = FileDialog(null as Frame?, tr(title), FileDialog.LOAD)
        fd.isMultipleMode = true
        if (startDir?.isDirectory == true) fd.directory = startDir.absolutePath
        if (extensions.isNotEmpty()) {
            fd.filenameFilter = FilenameFilter { _, name -> extensions.any { name.endsWith(".$it", true) } }
        }
        fd.isVisible = true
        val names = fd.files ?: return emptyList()
        // Only existing regular files are kept from the selection.
        return names.filter { it.isFile }
    }

    /**
     * By default the extension is whatever follows the last dot in suggestedName, so
     * "export.tar.gz" gives "gz" and "notes" gives null, in which case no extension is enforced.
     */
    fun saveFile(
        title: String,
        suggestedName: String,
        startDir: File? = null,
        extension: String? = suggestedName.substringAfterLast('.', "").takeIf { it.isNotBlank() },
    ): File? {
        val fd = FileDialog(null as Frame?, tr(title), FileDialog.SAVE)
        fd.file = suggestedName
        (startDir ?: File(System.getProperty("user.home"), "Documents")).takeIf { it.isDirectory }?.let {
            fd.directory = it.absolutePath
        }
        fd.isVisible = true
        val name = fd.file ?: return null
        // The extension is added only when it is missing, ignoring case: "report" with "csv"
        // becomes "report.csv", while "data.CSV" stays unchanged.
        val targetName = if (extension != null && !name.endsWith(".$extension", true)) {
            "$name.$extension"
        } else name
        return File(fd.directory, targetName)
    }

    fun openFolder(title: String, startDir: File? = null): File? {
        if (isMac) {
            // Makes FileDialog.LOAD pick directories instead of files while the dialog is open.
            val previous = System.getProperty("apple.awt.fileDialogForDirectories")
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            // The finally block restores the property on every exit, including cancel, so later
            // FileDialogs go back to picking files.
            try {
                val fd = FileDialog(null as Frame?, tr(title), FileDialog.LOAD)
                if (startDir?.isDirectory == true) fd.directory = startDir.absolutePath
                fd.isVisible = true
                val name = fd.file ?: return null
                // Registers the picked folder with the sandbox.
                return File(fd.directory, name).also { SandboxFolders.picked(it) }
            } finally {
                if (previous == null) System.clearProperty("apple.awt.fileDialogForDirectories")
                else System.setProperty("apple.awt.fileDialogForDirectories", previous)
            }
        }
        // Switch to the system look and feel unless the Windows one is already active.
        runCatching {
            val current = UIManager.getLookAndFeel()
            // The look and feel is compared by display name. Any failure is swallowed by
            // runCatching, so the chooser still opens with whatever look and feel is active, and
            // the change is never reverted.
            if (current.name != "Windows") {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
        }
        val chooser = JFileChooser(startDir).apply {
            dialogTitle = tr(title)
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // Only the approve button returns a folder; cancelling or closing the dialog yields null.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    /**
     * Asks for a destination via [suggestedName]/[extension], writes [bytes]
     * there and shows a notice. Returns null when the user cancels the
     * chooser or writing fails.
     */
    fun saveBytes(
        title: String,
        suggestedName: String,
        bytes: ByteArray,
        extension: String? = suggestedName.substringAfterLast('.', "").takeIf { it.isNotBlank() },
    ): File? {
        // Passing a null startDir makes saveFile fall back to Documents.
        val target = saveFile(title, suggestedName, null, extension) ?: return null
        return try {
            target.writeBytes(bytes)
            SaveNotices.show("Gespeichert: ${target.absolutePath}")
            target
        } catch (e: Exception) {
            // If the exception has no message, its toString is shown instead.
            SaveNotices.show("Die Datei konnte nicht gespeichert werden: ${e.message ?: e}", true)
            null
        }
    }

    /**
     * Asks for a destination, then produces and writes the bytes on the IO
     * dispatcher inside [scope]. Nothing is written when [produce] returns null.
     */
    fun saveInBackground(
        scope: CoroutineScope,
        title: String,
        suggestedName: String,
        extension: String? = suggestedName.substringAfterLast('.', "").takeIf { it.isNotBlank() },
        produce: () -> ByteArray?,
    ) {
        // The dialog runs on the calling thread before any coroutine starts, and a cancel returns
        // without posting a notice.
        val target = saveFile(title, suggestedName, null, extension) ?: return
        SaveNotices.show("Wird erstellt \u2026")
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // Producing and writing both run on the IO dispatcher. A null from produce
                    // skips the write and the success notice, leaving only the progress notice.
                    produce()?.also { target.writeBytes(it) }
                }
                if (bytes != null) {
                    SaveNotices.show("Gespeichert: ${target.absolutePath}")
                }
            } catch (e: Exception) {
                SaveNotices.show("Die Datei konnte nicht gespeichert werden: ${e.message ?: e}", true)
            }
        }
    }

    fun reveal(file: File) {
        runCatching {
            // For a file, its containing folder is opened; a file with no parent opens the file
            // itself. Errors such as an unsupported Desktop are ignored.
            val target = if (file.isDirectory) file else (file.parentFile ?: file)
            Desktop.getDesktop().open(target)
        }
    }
}

/** Rendert gestapelte „Gespeichert/Fehlschlag"-Meldungen unten rechts. */
@Composable
fun SaveNoticeHost() {
    val list = SaveNotices.items
    // Iterating over a copy means removals made by finished timers do not disturb this loop.
    val current = list.toList()
    current.forEach { toast ->
        key(toast.id) {
            // Keying each effect by toast id gives every toast its own timer, so removing one
            // toast does not restart the others' countdowns.
            LaunchedEffect(toast.id) {
                delay(5_000)
                list.remove(toast)
            }
        }
    }
    // When the list is empty, nothing is composed at all.
    if (current.isNotEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            ToastHost(current)
        }
    }
}
