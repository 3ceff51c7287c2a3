package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator

@Composable
fun SalesDocumentEditorScreen(
    viewModel: SalesEditorViewModel,
    navigator: Navigator,
) {
    val state = viewModel.state.collectAsState()
    // This is plain remember, not rememberSaveable, so an open enlarged preview closes again when
    // the activity is recreated.
    val enlargePreviewState = remember { mutableStateOf( false ) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val scroll = rememberScrollState()
        // At 960dp or more the preview and side panel sit side by side, split 1.4 to 1. At 1000dp,
        // 32dp of padding and a 20dp gap leave 948dp: about 553dp for the preview and 395dp for
        // the panel.
        val wide = maxWidth >= 960.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            HeaderArea(navigator, state, viewModel)

            // PDF thumbnail once rendered, otherwise the live miniature of the document
            val preview: @Composable (Modifier) -> Unit = { modifier ->
                val thumb = state.value.pdfThumbnail
                if (thumb != null) {
                    PdfThumbnailCard(
                        thumb,
                        state.value.pdfPageCount,
                        remember(viewModel) { viewModel::openPdf },
                        remember(viewModel) {
                            {
                                // The large render is requested before the flag is set, so the
                                // dialog opens with the render already under way.
                                viewModel.renderLargePreview()
                                enlargePreviewState.value = true
                            }
                        },
                        modifier,
                    )
                } else {
                    // With neither a thumbnail nor a preview document, the slot stays empty.
                    state.value.preview?.let { document ->
                        Box(modifier) {
                            // The last argument is true only while the document is not finalized.
                            SalesInvoiceMiniature(
                                document,
                                state.value.docType,
                                state.value.showPrices,
                                !state.value.isFinalized,
                            )
                        }
                    }
                }
            }

            // Draft invoices show only the e-invoice check, everything else gets the side panel
            val sidePanel: @Composable (Modifier) -> Unit = { modifier ->
                Column(
                    modifier,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (!state.value.isInvoiceFamily || state.value.isFinalized) {
                        SidePanel(state.value, viewModel, navigator)
                    }
                    if (state.value.isInvoiceFamily) {
                        EInvoiceCheckCard(state.value)
                    }
                }
            }

            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {

                if (wide) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // The weights apply only inside the Row. Narrow layouts stack both at full
                        // width.
                        preview(Modifier.weight(1.4f))
                        sidePanel(Modifier.weight(1f))
                    }
                } else {
                    preview(Modifier.fillMaxWidth())
                    sidePanel(Modifier.fillMaxWidth())
                }
            }

            ToastColumnArea(viewModel, state)

            if (enlargePreviewState.value == true) {
                // The dialog gets the flag itself, so it can reset it.
                getEnlargePreviewDialog(viewModel, enlargePreviewState)
            }

            if (state.value.isFinalized || state.value.error != null) {
                Spacer(Modifier.fillMaxWidth().width(80.dp))
            }
        }
    }
}
