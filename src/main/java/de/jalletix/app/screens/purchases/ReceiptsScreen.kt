package de.jalletix.app.screens.purchases

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ToastNotice
import de.jalletix.app.screens.documents.DocumentViewerHost
import de.jalletix.app.screens.documents.fileDropTarget
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdSplitPane
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding

@Composable
fun ReceiptsScreen(route: Route.Receipts) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val viewModel: ReceiptsViewModel = koinViewModel()
    // The State object, not just its value, is passed to receiptsList and receiptViewerPane, so
    // they read the current state themselves instead of a snapshot taken here.
    val uiState = viewModel.state.collectAsState()
    val state by uiState

    // The toast stays until the view model clears it through dismissToast.
    ToastNotice(state.toast, viewModel::dismissToast)
    // Welche Quittung im Viewer geöffnet ist (rein UI-seitig, anders als die Auswahl im Detail-Pane).
    val viewerDocumentIdState = remember { mutableStateOf<String?>(null) }
    // The detail pane receives the State object so it can set this id. A non-null id opens the
    // modal at the bottom of this function, and onClose sets it back to null. If documentIdFor
    // yields null, no modal is shown even though an id is set.
    var viewerDocumentId by viewerDocumentIdState

    // The "new" shortcut and both header buttons all start the same file import.
    RegisterShortcuts(onNew = viewModel::importFiles)

    // Deep-Link: den Eintrag mit passendem Dateinamen auswählen, sobald er in der Liste steht.
    LaunchedEffect(route.selectFileName, state.rows) {
        // Both keys rerun this effect, so the deep-linked entry is selected as soon as it shows
        // up, and selected again after every later change to rows while the route still carries
        // the name. With duplicate file names the first match wins. With no match the current
        // selection stays as it is.
        val fileName = route.selectFileName ?: return@LaunchedEffect
        state.rows.firstOrNull { it.fileName == fileName }?.let { viewModel.select(it.id) }
    }

    Column(
        modifier = Modifier.fillMaxSize().rdPagePadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                BasicText(
                    PurchasesStrings.receiptsTitle,
                    style = typography.pageTitle.copy(color = colors.ink),
                )
                BasicText(
                    PurchasesStrings.receiptsSubtitle,
                    style = typography.small.copy(color = colors.muted),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(PurchasesStrings.importFolder, onClick = viewModel::importFiles, icon = "folder_open")
                PrimaryButton(
                    PurchasesStrings.addReceipt,
                    onClick = viewModel::importFiles,
                    icon = "add",
                    shortcut = RdTheme.platform.shortcuts.new,
                )
            }
        }

        // Split: Liste + Detail
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Liste
            Column(
                modifier = Modifier.width(340.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Drop area.
                val dropBg = if (state.dragHover) colors.accentTint else colors.surface
                val dropBorder = if (state.dragHover) colors.accent else colors.borderDashed
                // Hover feedback comes from state.dragHover in the view model. Background and
                // border switch together while files are dragged over this area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(dropBg, RdTheme.shapes.card)
                        .border(BorderStroke(1.5.dp, dropBorder), RdTheme.shapes.card)
                        .fileDropTarget(
                            onHoverChanged = { viewModel.onDragHoverChanged(it) },
                            onDrop = { viewModel.onFilesDropped(it) },
                        )
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon("upload_file", size = 24.dp, tint = colors.muted)
                    Column {
                        BasicText(
                            PurchasesStrings.dropZoneTitle,
                            style = typography.small.copy(color = colors.ink),
                        )
                        BasicText(
                            PurchasesStrings.dropZoneSubtitle,
                            style = typography.caption.copy(color = colors.muted),
                        )
                    }
                }

                // With no rows, the empty state takes the list's place and its import button does
                // the same as the header buttons.
                if (state.rows.isEmpty()) {
                    // Leerzustand mit Import-Aktion, füllt die Restfläche der Liste.
                    EmptyState(
                        PurchasesStrings.emptyReceiptsTitle,
                        Modifier.weight(1f),
                        PurchasesStrings.dropZoneSubtitle,
                        "inbox",
                    ) {
                        PrimaryButton(PurchasesStrings.addReceipt, onClick = { viewModel.importFiles() }, icon = "add")
                    }
                } else {
                    // weight(1f) gives the list the height left under the drop area, so it scrolls
                    // inside the card instead of pushing the page.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                            .background(colors.surface, RdTheme.shapes.card)
                            .border(BorderStroke(1.dp, colors.borderCard), RdTheme.shapes.card),
                    ) {
                        receiptsList(uiState, colors, viewModel, typography, this)
                    }
                }
            }

            // Detail / Vorschau
            state.selected?.let { detail ->
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .background(colors.surface, RdTheme.shapes.card)
                        .border(BorderStroke(1.dp, colors.borderCard), RdTheme.shapes.card)
                        .verticalScroll(rememberScrollState())
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The split pane is built only while a receipt is selected. With nothing
                    // selected the list stands alone in the row.
                    RdSplitPane(
                        280.dp,
                        initialMainWidth = 400.dp,
                        primary = { modifier ->
                            receiptDetailPane(colors, detail, typography, viewerDocumentIdState, modifier)
                        },
                        secondary = { modifier ->
                            receiptViewerPane(detail, typography, colors, viewModel, uiState, modifier)
                        },
                    )
                }
            }
        }
    }

    // Großer Viewer (Modal) für die geöffnete Quittung.
    viewerDocumentId
        ?.let(viewModel::documentIdFor)
        ?.let { DocumentViewerHost(documentId = it, onClose = { viewerDocumentId = null }) }
}
