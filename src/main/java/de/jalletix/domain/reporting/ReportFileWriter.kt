package de.jalletix.domain.reporting

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.pdf.ReportPdfWriter
import java.io.File

/**
 * Schreibt Berichtsdateien direkt an den Ort, den der Anwender gewählt hat.
 */
object ReportFileWriter {
    /** Schreibt [export] in der entsprechenden Form [format] nach [target]. */
    fun write(
        export: ReportExport,
        format: ReportFileFormat,
        target: File,
    ): Outcome<File> = try {
        // Resolving to an absolute path first gives a bare relative name a parent. The mkdirs
        // result is ignored; a folder that cannot be created fails at the write below.
        target.absoluteFile.parentFile?.mkdirs()
        when (format) {
            ReportFileFormat.PDF -> target.writeBytes(ReportPdfWriter.render(export.pdf))
            ReportFileFormat.CSV -> target.writeBytes(export.csv.toByteArray(Charsets.UTF_8))
        }
        Outcome.success(target)
    } catch (e: Exception) {
        // Any Exception, including one thrown while rendering the PDF, becomes a failure carrying
        // the exception's class name instead of propagating.
        Outcome.failure(
            AppError(
                "Die Datei konnte nicht gespeichert werden.",
                "Der Zielordner ist nicht beschreibbar oder die Datei ist in einem anderen Programm geöffnet.",
                "Wählen Sie einen anderen Speicherort und versuchen Sie es erneut.",
                true,
                e::class.simpleName,
            ),
        )
    }

    /** Der Dateiname aus [ReportExport.fileStem] und der Endung des Formats. */
    fun fileName(export: ReportExport, format: ReportFileFormat): String =
        "${export.fileStem}.${format.extension}"
}
