/*
 * Renders a document archive page whose data comes entirely from the state flow of a Koin-provided
 * view model: a header with integrity-check and import buttons, an archive path strip, an optional
 * integrity banner, category chips and a four-column card grid with paging. Route fields drive
 * one-off effects during composition: initial category selection, an integrity check, and
 * auto-opening the viewer for a named file. The viewer's open document id lives in a state holder
 * shared with each card, so a card opens the viewer by writing to it. Files dropped anywhere on
 * the page go to the view model's import, and a hover flag draws an overlay over everything.
 */
package de.jalletix.app.screens.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import org.koin.compose.viewmodel.koinViewModel

import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import de.jalletix.ui.components.RdBannerVariant

/**
 * Documents view: category tabs, grid, archive banner, integrity check and
 * external file drop import.
 */
@Composable
internal fun DocumentsScreen(route: Route.Documents) {
    val colors = RdTheme.colors
    val type = RdTheme.typography
    // Every action on this screen calls this view model, and its state flow is the only source for
    // what is drawn below.
    val viewModel: DocumentsViewModel = koinViewModel()
    // Runs synchronously during composition whenever the key changes, before the state is first
    // read, so a new visit's restore below compares against the reset selection.
    remember(route.initialCategory) {
        viewModel.selectCategory(route.initialCategory ?: DocumentsStrings.categoryAll)
    }
    val state by viewModel.state.collectAsState()
    // The MutableState holder itself, not its value, is passed to each DocumentCardItem so a card
    // can set the open document; the delegate on the next line reads and writes the same holder.
    val viewerDocumentIdState = remember { mutableStateOf<String?>(null) }
    var viewerDocumentId by viewerDocumentIdState
    // Keyed on the whole route, so a new navigation resets this and allows that route's auto-open
    // again; within one route, a closed viewer stays closed even when the card list reloads.
    var viewerDismissedForRoute by remember(route) { mutableStateOf(false) }
    // Set only by the drop target's hover callback and read to show the overlay at the end of the
    // Box.
    var dragHover by remember { mutableStateOf(false) }

    // Remembered per view model so RegisterShortcuts receives the same lambda instance across
    // recompositions instead of a new one each time.
    val openImport = remember(viewModel) { { viewModel.importFiles() } }
    RegisterShortcuts(onNew = openImport)

    // Persisted selection is used only when the route names no category. Otherwise a restored id
    // could override the category the route asked for. It waits for the first load, since before
    // it there are no categories to restore to.
    if (route.initialCategory == null && state.categories.isNotEmpty()) {
        PersistListState(
            listId = "documents",
            current = state.selectedCategory,
            options = state.categories.map { it.first },
            key = "category",
            onRestore = remember(viewModel) { { viewModel.selectCategory(it) } },
        )
    }
    // Used as a keyed side effect: the check runs when the flag is first composed as true and
    // again only if the flag's value changes, not on every recomposition.
    remember(route.triggerIntegrityCheck) {
        if (route.triggerIntegrityCheck) {
            viewModel.checkIntegrity()
        }
    }
    // Recomputed whenever the cards change, so a file missing from the first page still opens once
    // a later load brings it in. Example: wanted "a.pdf" with no matching card gives null; after a
    // load adds a card with id "x" and that file name, it gives "x". Matching is by exact file
    // name, and the first match wins.
    val autoOpenViewerDocumentId = remember(route.openViewerForFileName, state.cards) {
        val fileName = route.openViewerForFileName
        fileName?.let { wanted ->
            state.cards.firstOrNull { it.fileName == wanted }?.id
        }
    }
    // A card picked by the user wins over the route's auto-open. Example: the route wants "x" and
    // the user opens "y", so "y" is shown; after dismissal the manual id is null and the flag
    // blocks "x", so nothing is shown.
    val effectiveViewerDocumentId = viewerDocumentId
        ?: autoOpenViewerDocumentId?.takeIf { !viewerDismissedForRoute }

    // The Box stacks the page content and the drag overlay; each dropped file is reduced to a
    // (name, bytes, mimeType) triple for importPicked.
    Box(
        modifier = Modifier.fillMaxSize().fileDropTarget(
            onHoverChange = remember { { dragHover = it } },
            onFilesDropped = remember(viewModel) { { files -> viewModel.importPicked(files.map { Triple(it.name, it.bytes, it.mimeType) }) } },
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().rdPagePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column {
                    BasicText(DocumentsStrings.title, style = type.pageTitle.copy(color = colors.ink))
                    BasicText(DocumentsStrings.subtitle, style = type.small.copy(color = colors.muted))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton(
                        DocumentsStrings.checkIntegrity,
                        onClick = remember(viewModel) { { viewModel.checkIntegrity() } },
                        icon = "verified",
                    )
                    PrimaryButton(
                        DocumentsStrings.importAction,
                        onClick = remember(viewModel) { { viewModel.importFiles() } },
                        icon = "upload_file",
                        shortcut = RdTheme.platform.shortcuts.new,
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface, RdTheme.shapes.card)
                    .border(BorderStroke(1.dp, colors.borderCard), RdTheme.shapes.card)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("hard_drive", size = 18.dp, tint = colors.muted)
                // weight(1f) gives the path all width left over, and the ellipsis keeps the count
                // and the reveal link visible for long paths.
                BasicText(
                    state.archivePath,
                    modifier = Modifier.weight(1f),
                    style = type.mono.copy(color = colors.text2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                BasicText(state.fileCountAndSize, style = type.small.copy(color = colors.muted), maxLines = 1)
                // The whole row is the click target, so the label acts as a link that asks the
                // view model to reveal the archive root.
                Row(
                    modifier = Modifier.rdClickable(onClick = remember(viewModel) { { viewModel.revealArchiveRoot() } }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(state.revealLabel, style = type.small.copy(color = colors.accentText, fontWeight = FontWeight.Medium), maxLines = 1)
                }
            }

            // Shown only while the view model holds a message; integrityOk selects both the colour
            // variant and the title, so they always agree.
            state.integrityBanner?.let { integrityBanner ->
                Banner(
                    message = integrityBanner,
                    variant = if (state.integrityOk) RdBannerVariant.Success else RdBannerVariant.Error,
                    title = if (state.integrityOk) DocumentsStrings.integrityOkTitle else DocumentsStrings.integrityFailTitle,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each category is a (name, count) pair; a chip counts as selected when its name
                // equals selectedCategory, and its click lambda is remembered per category so each
                // chip keeps its own instance.
                state.categories.forEach { (category, count) ->
                    val selected = state.selectedCategory == category
                    Row(
                        modifier = Modifier
                            .height(30.dp)
                            .background(if (selected) colors.ink else colors.surface, RoundedCornerShape(20.dp))
                            .border(BorderStroke(1.dp, if (selected) colors.ink else colors.borderControl), RoundedCornerShape(20.dp))
                            .rdClickable(onClick = remember(viewModel, category) { { viewModel.selectCategory(category) } }, shape = RoundedCornerShape(20.dp))
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(category, style = type.small.copy(color = if (selected) Color.White else colors.ink))
                        BasicText(count.toString(), style = type.mono.copy(color = if (selected) Color.White.copy(alpha = 0.65f) else colors.muted))
                    }
                }
            }

            // With no cards the grid is replaced by an empty state whose action offers the same
            // import as the header button.
            if (state.cards.isEmpty()) {
                EmptyState(
                    title = DocumentsStrings.emptyTitle,
                    body = DocumentsStrings.emptySubtitle,
                    icon = "folder",
                    action = {
                        PrimaryButton(DocumentsStrings.importAction, onClick = remember(viewModel) { { viewModel.importFiles() } }, icon = "upload_file")
                    },
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by document id so existing cards keep their item identity when
                    // loadMore appends further pages.
                    items(state.cards, key = { it.id }) { document ->
                        DocumentCardItem(document, viewerDocumentIdState, colors, type)
                    }
                    if (state.hasMore) {
                        // The load-more button spans the full row (all four columns here) and
                        // appears only while the view model reports hasMore.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                SecondaryButton(DocumentsStrings.loadMore, onClick = viewModel::loadMore, icon = "expand_more")
                            }
                        }
                    }
                }
            }
        }

        // Drawn after the Column inside the same Box, so while a drag hovers it sits on top of and
        // covers the page content.
        if (dragHover) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(colors.accentTint.copy(alpha = 0.35f))
                    .border(BorderStroke(2.dp, colors.accent), RdTheme.shapes.card)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(DocumentsStrings.importAction, style = type.pageTitle.copy(color = colors.accentDeep))
            }
        }
    }

    // Composed outside the Box so the viewer is not part of the drop target; dismissing clears the
    // manual id and sets the flag, so neither source reopens it for this route.
    effectiveViewerDocumentId?.let { documentId ->
        DocumentViewerHost(
            documentId = documentId,
            onDismiss = {
                viewerDocumentId = null
                viewerDismissedForRoute = true
            },
        )
    }
}
