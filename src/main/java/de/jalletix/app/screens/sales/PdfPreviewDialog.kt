/*
 * Shows a PDF byte array in a modal as page images, with optional save and print actions. The
 * composable renders every page with PDFBox off the main thread into bitmaps held in state tied to
 * the byte array, and shows a placeholder until they arrive. Saving writes the unchanged bytes
 * through a file chooser and reports the chosen path under the header. Printing loads its own
 * document from the same bytes, opens the system print dialog and prints on a separate thread,
 * closing that document afterwards.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.FileChoosers
import de.jalletix.app.util.SaveNotices
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import java.awt.print.PrinterJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * PDF-Vorschau direkt im Modal: die Seiten werden per PDFBox gerendert und untereinander als
 * Bilder angezeigt. Mit `large` wird in höherer Auflösung gerendert und ein breiteres Modal genutzt.
 */
@Composable
fun PdfPreviewDialog(
    bytes: ByteArray?,
    onDismiss: () -> Unit,
    fileName: String = "Dokument.pdf",
    title: String = salesStrings.pdfPreviewTitle,
    showActions: Boolean = true,
    large: Boolean = false,
) {
    // Returning before any remember or effect means nothing is rendered or shown while no bytes
    // are given.
    if (bytes == null) return
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Keyed on bytes, and ByteArray equality is by identity, so passing a new array resets the
    // state to null even if its contents are equal. The placeholder then shows until the effect
    // below, keyed the same way, renders again.
    var pages by remember(bytes) { mutableStateOf<List<ImageBitmap>?>(null) }
    LaunchedEffect(bytes) {
        // Any failure while loading or rendering becomes an empty list, so the dialog shows no
        // pages instead of a placeholder that never goes away. The DPI sets bitmap size: an A4
        // page, about 8.27 inches wide, renders about 910 px wide at 110 DPI and about 1240 px at
        // 150.
        pages = withContext(Dispatchers.Default) {
            runCatching {
                // use closes the document only after every page has been copied into a Compose
                // bitmap, so the bitmaps stay valid afterwards.
                Loader.loadPDF(bytes).use { doc ->
                    val renderer = PDFRenderer(doc)
                    (0 until doc.numberOfPages).map { i ->
                        renderer.renderImageWithDPI(i, if (large) 150f else 110f).toComposeImageBitmap()
                    }
                }
            }.getOrElse { emptyList() }
        }
    }
    // This state is not keyed on bytes, so a save message stays visible if the bytes change while
    // the dialog remains open.
    var saveNotice by remember { mutableStateOf<String?>(null) }

    Modal(onDismiss = onDismiss, width = if (large) 880.dp else 620.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            BasicText(title, style = typography.editorTitle.copy(color = colors.ink))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (showActions) {
                    SecondaryButton(salesStrings.pdfPreviewSaveAs, onClick = {
                        saveNotice = saveAs(bytes, fileName)
                    })
                    SecondaryButton(salesStrings.pdfPreviewPrint, onClick = { printPdf(bytes) })
                }
                PrimaryButton(salesStrings.pdfPreviewClose, onClick = onDismiss)
            }
          }

            saveNotice?.let { BasicText(it, style = typography.small.copy(color = colors.okIcon)) }

            // A local copy of the delegated state lets the null check smart-cast for the branches
            // below.
            val images = pages
            if (images == null) {
                Box(Modifier.fillMaxWidth().height(if (large) 760.dp else 560.dp), contentAlignment = Alignment.Center) {
                    BasicText("Vorschau wird erstellt \u2026", style = typography.small.copy(color = colors.muted))
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxWidth().height(if (large) 760.dp else 560.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    items(images.size) { i ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier.background(Color(0xFFEFEFEC)).padding(8.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // In large mode each page is scaled to the column width. Otherwise
                                // it is drawn at its rendered pixel size.
                                if (large) {
                                    Image(
                                        images[i],
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth(),
                                        contentScale = ContentScale.FillWidth,
                                    )
                                } else {
                                    Image(images[i], contentDescription = null)
                                }
                            }
                            BasicText(
                                salesStrings.pdfPreviewPage(i + 1, images.size),
                                style = typography.caption.copy(color = colors.muted),
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun saveAs(bytes: ByteArray, fileName: String): String? {
    // Returns null when the chooser is cancelled. Otherwise the message names the absolute path of
    // the written file.
    val target = FileChoosers.saveBytes("Als PDF speichern", fileName, bytes, "pdf") ?: return null
    return "Gespeichert unter ${target.absolutePath}"
}

/** Druckt über die JDK-Druckschnittstelle mit dem systemeigenen Druckdialog. */
private fun printPdf(bytes: ByteArray) {
    // Printing does not reuse the preview's rendering. A load failure is shown as an error notice,
    // and nothing else happens.
    val loaded = runCatching { Loader.loadPDF(bytes) }
    val doc = loaded.getOrElse { error ->
        SaveNotices.show("Das Dokument konnte nicht gedruckt werden: ${error.message}", error = true)
        return
    }
    val job = PrinterJob.getPrinterJob()
    // PDFPageable hands the pages to the job with their own page formats. The dialog below uses
    // this pageable.
    job.setPageable(PDFPageable(doc))
    // Wurde der Druckdialog abgebrochen, nicht drucken, sondern das geladene Dokument direkt freigeben.
    if (!job.printDialog()) {
        doc.close()
        return
    }
    // print() blockiert – deshalb in einem eigenen Thread; das Dokument wird erst danach geschlossen.
    Thread({
        try {
            job.print()
        } catch (error: Exception) {
            // This runs on the print thread, so errors raised while printing are reported from
            // there and not to the caller.
            SaveNotices.show("Das Dokument konnte nicht gedruckt werden: ${error.message}", error = true)
        } finally {
            doc.close()
        }
    }, "print").start()
}
