/*
 * Shows one document in a fixed-size modal and picks a preview from the kind the view model
 * reports: PDF pages drawn one per list row, an image with wheel and button zoom, or an e-invoice
 * shown either as pretty-printed XML or as seller, buyer, line and total cards. DocumentViewerHost
 * asks the view model to load the document, then recomposes from its state flow and hands the
 * relevant fields to the private composables. PDF pages are fetched through renderPdfPage only as
 * their list rows are composed. The raw/structured XML switch goes back through toggleRawXml, so
 * the view model holds that flag rather than this screen.
 */
package de.jalletix.app.screens.documents

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

// Dokumentansicht im Modal: PDF-Seiten, Bilder mit Zoom oder E-Rechnungen,
// bei denen zwischen Roh-XML und Strukturansicht umgeschaltet werden kann.
@Composable
fun DocumentViewerHost(documentId: String, onDismiss: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val vm = koinViewModel<DocumentViewerViewModel>()
    // Keyed on documentId, so load runs during the first composition and again only when the id
    // changes, not on every recomposition; the remembered result itself is never used.
    remember(documentId) { vm.load(documentId) }
    // Every new state emitted by the view model triggers a recomposition of the whole modal
    // content.
    val state by vm.state.collectAsState()

    Modal(onDismiss = onDismiss, width = 860.dp) {
        // The column has a fixed 720dp height, so the preview Box below fills whatever is left
        // after the header row and the 12dp gap.
        Column(Modifier.height(720.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(state.fileName, style = typography.cardTitle.copy(color = colors.ink))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The toggle exists only for e-invoice XML, and its label names the view the
                    // click switches to, not the one currently shown.
                    if (state.kind == DocumentViewerKind.EINVOICE_XML) {
                        SecondaryButton(
                            label = if (state.showRawXml) "Strukturansicht" else "XML anzeigen",
                            onClick = { vm.toggleRawXml() },
                            icon = "code",
                        )
                    }
                    RdIconButton(icon = "close", contentDescription = "Schließen", onClick = onDismiss)
                }
            }
            Box(Modifier.fillMaxSize().background(colors.canvas, RdTheme.shapes.card)) {
                // Branches are tried top to bottom: while loading nothing is drawn, whatever kind
                // is set; an IMAGE kind with null bytes skips its branch and ends in the "no
                // preview" text.
                when {
                    state.loading -> Unit
                    state.kind == DocumentViewerKind.PDF -> PdfPagesViewer(state.pdfPageCount, vm)
                    state.kind == DocumentViewerKind.IMAGE && state.imageBytes != null -> {
                        // The non-null assertion leans on the imageBytes null check in the branch
                        // condition above.
                        ZoomableImage(state.imageBytes!!)
                    }
                    state.kind == DocumentViewerKind.EINVOICE_XML -> {
                        // Without a parsed invoice the raw XML is shown whatever showRawXml says,
                        // so the toggle then changes only the button label.
                        if (state.showRawXml || state.parsedInvoice == null) {
                            RawXmlView(state.xmlPrettyPrinted)
                        } else {
                            EInvoiceHumanReadableView(state.parsedInvoice!!.document)
                        }
                    }
                    else -> BasicText(
                        "Keine Vorschau verfügbar.",
                        Modifier.padding(24.dp),
                        style = typography.body.copy(color = colors.muted),
                    )
                }
            }
        }
    }
}

@Composable
private fun PdfPagesViewer(pageCount: Int, viewModel: DocumentViewerViewModel) {
    LazyColumn(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A page count of zero yields an empty list; pages are numbered from 0 here and shown as
        // page + 1 in the description.
        items(pageCount) { page ->
            val bytes = remember(page) { viewModel.renderPdfPage(page) }
            // A page whose render returns null leaves just the list spacing where it would be.
            if (bytes != null) {
                // Decoding is keyed on the byte array, so it reruns only when the page delivers
                // different bytes.
                val bitmap = remember(bytes) { bytes.decodeToImageBitmap() }
                Image(
                    bitmap = bitmap,
                    contentDescription = "Seite ${page + 1}",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ZoomableImage(bytes: ByteArray) {
    // Not keyed on bytes, so the zoom level carries over if this composable receives a new image
    // without leaving composition.
    var scale by remember { mutableFloatStateOf(1f) }
    Box(Modifier.fillMaxSize()) {
        val bitmap = remember(bytes) { bytes.decodeToImageBitmap() }
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale, scaleY = scale)
                .onPointerEvent(PointerEventType.Scroll) { e ->
                    val dir = e.changes.first().scrollDelta.y
                    // Only the first pointer change is read; wheel down (positive y) shrinks, e.g.
                    // y = 1 at scale 1.0 gives 0.9, and results are clamped to 0.5–4.
                    scale = (scale - dir * 0.1f).coerceIn(0.5f, 4f)
                },
            contentScale = ContentScale.Fit,
        )
        Row(
            Modifier.align(Alignment.BottomEnd).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Buttons step by 0.2 within the same bounds, e.g. 3.9 + 0.2 is clamped to 4.0 and 0.6
            // − 0.2 to 0.5.
            RdIconButton(
                icon = "remove",
                contentDescription = "Verkleinern",
                onClick = { scale = (scale - 0.2f).coerceIn(0.5f, 4f) },
            )
            RdIconButton(
                icon = "add",
                contentDescription = "Vergrößern",
                onClick = { scale = (scale + 0.2f).coerceIn(0.5f, 4f) },
            )
        }
    }
}

@Composable
private fun RawXmlView(xml: String) {
    val typography = RdTheme.typography
    // The XML string is shown as given, in the mono style, scrolling vertically when it exceeds
    // the box.
    BasicText(
        xml,
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        style = typography.mono.copy(color = RdTheme.colors.text2),
    )
}

// Menschenlesbare Aufbereitung der E-Rechnung (Verkaeufer, Kaeufer, Positionen, Summen)
// als einfache Karten-Ansicht.
@Composable
private fun EInvoiceHumanReadableView(document: InvoiceDocument) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Seller and buyer cards get equal weight, so they split the row width evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(Modifier.weight(1f)) {
                Column {
                    BasicText("VERKÄUFER", style = typography.overline.copy(color = colors.muted))
                    BasicText(document.seller.name, style = typography.cardTitle.copy(color = colors.ink))
                    BasicText(
                        "${document.seller.address.street}, ${document.seller.address.postalCode} " +
                            document.seller.address.city,
                        style = typography.small.copy(color = colors.text2),
                    )
                    // The VAT ID line is left out entirely when the seller has none.
                    document.seller.vatId?.let {
                        BasicText("USt-IdNr. $it", style = typography.caption.copy(color = colors.muted))
                    }
                }
            }
            Card(Modifier.weight(1f)) {
                Column {
                    BasicText("KÄUFER", style = typography.overline.copy(color = colors.muted))
                    BasicText(document.buyer.name, style = typography.cardTitle.copy(color = colors.ink))
                    BasicText(
                        "${document.buyer.address.street}, ${document.buyer.address.postalCode} " +
                            document.buyer.address.city,
                        style = typography.small.copy(color = colors.text2),
                    )
                    (document.buyer.leitwegId ?: document.buyer.buyerReference)?.let {
                        // The Leitweg-ID wins over the buyer reference; when both are null no
                        // reference line appears.
                        BasicText("Referenz $it", style = typography.caption.copy(color = colors.muted))
                    }
                }
            }
        }
        Card {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // An invoice without a number shows a dash instead.
                    BasicText("Rechnung ${document.number ?: "—"}",
                        style = typography.cardTitle.copy(color = colors.ink))
                    BasicText(GermanFormat.date(document.issueDate), style = typography.small.copy(color = colors.muted))
                }
                // Each invoice line shows only its name and net amount, one row per line in
                // document order.
                document.lines.forEach { l ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        BasicText(l.name, style = typography.body.copy(color = colors.ink))
                        BasicText(GermanFormat.money(l.net), style = typography.body.copy(color = colors.ink))
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
                    Column(horizontalAlignment = Alignment.End) {
                        // The three totals come straight from document.totals; this view does not
                        // add up the line amounts, so they are shown even if they differ from the
                        // lines.
                        BasicText("Netto ${GermanFormat.money(document.totals.taxBasis)}",
                            style = typography.small.copy(color = colors.text2))
                        BasicText("USt ${GermanFormat.money(document.totals.taxTotal)}",
                            style = typography.small.copy(color = colors.text2))
                        BasicText("Gesamt ${GermanFormat.money(document.totals.grandTotal)}",
                            style = typography.cardTitle.copy(color = colors.ink))
                    }
                }
            }
        }
    }
}
