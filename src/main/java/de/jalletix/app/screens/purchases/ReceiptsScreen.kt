/*
 * Shows the purchase receipts page: a header with import buttons, a drop zone, the receipt list,
 * and for the selected receipt a split pane with a preview on one side and the recognized fields
 * and booking actions on the other. All data comes from ReceiptsViewModel's state flow, collected
 * once here, and every user action calls back into that view model. The collected State object
 * itself, not its unwrapped value, is handed to receiptsList and receiptViewerPane, which read
 * `.value` on their own. A local, UI-only document id is shared with receiptDetailPane: the
 * preview click sets it and the modal viewer at the end clears it on dismiss.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ToastNotice
import de.jalletix.app.screens.documents.DocumentViewerHost
import de.jalletix.app.screens.documents.fileDropTarget
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.data.Account
import de.jalletix.domain.purchases.ReceiptPayment
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdSplitPane
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ReceiptsScreen(route: Route.Receipts) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The view model is resolved through Koin, so every composable below acts on that same
    // instance.
    val viewModel: ReceiptsViewModel = koinViewModel()
    // The State wrapper is kept beside the delegated `state` because the list and viewer helpers
    // take a State<ReceiptsUiState> parameter rather than a snapshot.
    val uiState = viewModel.state.collectAsState()
    val state by uiState

    // The toast comes from view-model state, and dismissing it goes back through the view model,
    // so the view model decides whether it is still shown.
    ToastNotice(state.toast, viewModel::dismissToast)
    // Welche Quittung im Viewer geöffnet ist (rein UI-seitig, anders als die Auswahl im Detail-Pane).
    val viewerDocumentIdState = remember { mutableStateOf<String?>(null) }
    // This delegate is for local reads and writes. The underlying MutableState is what
    // receiptDetailPane receives, so its click handler and the modal below share one value.
    var viewerDocumentId by viewerDocumentIdState

    // The "new" shortcut runs the same importFiles action as both header buttons and the
    // empty-state button.
    RegisterShortcuts(onNew = viewModel::importFiles)

    // Deep-Link: den Eintrag mit passendem Dateinamen auswählen, sobald er in der Liste steht.
    LaunchedEffect(route.selectFileName, state.rows) {
        // Because `state.rows` is an effect key, the lookup runs again whenever the list changes.
        // A deep-linked file that is still being imported is therefore selected once its row
        // appears. With no file name in the route, the effect returns at once.
        val fileName = route.selectFileName ?: return@LaunchedEffect
        // Only the first row with an equal file name is selected. When no row matches, the current
        // selection is left as it is.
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
                // Both header buttons call the same importFiles action. The folder button passes
                // nothing extra.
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
                // dragHover is held in the view model and set through onHoverChange below. The
                // background and border switch to the accent tones only while files are dragged
                // over the zone.
                val dropBorder = if (state.dragHover) colors.accent else colors.borderDashed
                // The background and border are applied before padding, so the 16.dp padding lies
                // inside the bordered card. Dropped files are turned into (name, bytes, mimeType)
                // triples, in that order, for importPicked.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(dropBg, RdTheme.shapes.card)
                        .border(BorderStroke(1.5.dp, dropBorder), RdTheme.shapes.card)
                        .fileDropTarget(
                            onHoverChange = { viewModel.setDragHover(it) },
                            onFilesDropped = { files -> viewModel.importPicked(files.map { Triple(it.name, it.bytes, it.mimeType) }) },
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

                // With no rows, the empty state takes the list's place and offers its own add
                // button. Its weight(1f) fills the height left under the drop zone.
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
                    // weight(1f) gives the list all remaining column height below the drop zone,
                    // and the list scrolls inside that area.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                            .background(colors.surface, RdTheme.shapes.card)
                            .border(BorderStroke(1.dp, colors.borderCard), RdTheme.shapes.card),
                    ) {
                        // The LazyListScope receiver is passed explicitly as `this`, because
                        // receiptsList is a plain function and not a scope extension.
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
                    // The split pane is built only while a receipt is selected; otherwise the list
                    // column is the only content of the row. The primary side shows the image
                    // preview and hash, and the secondary side shows the recognized fields and
                    // actions.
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
        ?.let { DocumentViewerHost(documentId = it, onDismiss = { viewerDocumentId = null }) }
}

// Draws the receipt image, cropped to fill a rounded, bordered box; empty box when there are no bytes.
@Composable
internal fun ReceiptThumbnail(bytes: ByteArray?, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(c.subtle)
            .border(BorderStroke(1.dp, c.borderControl), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (bytes != null) {
            // The remember key is the array instance. ByteArray equality is identity, so a new
            // array with the same content is decoded again, while the same array is decoded only
            // once.
            val img = remember(bytes) { bytes.decodeToImageBitmap() }
            Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Draws a thin track with a filled part proportional to `percent`, followed by the number in the
 * same tone. The 70 % threshold matches the low-confidence check in receiptViewerPane.
 */
@Composable
fun ConfidenceBarTwoTone(percent: Int, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // At 70 % and above the bar is drawn in the "ok" tone, below in the warning tone
    val tone = if (percent >= 70) colors.okIcon else colors.warnIcon
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = modifier) {
        Box(modifier = Modifier.weight(1f).height(5.dp).background(colors.progressTrack, RoundedCornerShape(3.dp))) {
            // The fill fraction is clamped, but the label is not. For example, 85 gives a fill of
            // 0.85, 130 draws a full bar labelled "130 %", and -5 draws no fill.
            Box(modifier = Modifier.fillMaxWidth((percent / 100f).coerceIn(0f, 1f)).height(5.dp).background(tone, RoundedCornerShape(3.dp)))
        }
        BasicText("$percent %", style = typography.mono.copy(color = tone))
    }
}

// Receipt detail pane and the helpers that turn picker selections and values into labels.

@Composable
private fun receiptDetailPane(
    c: RdColors,
    detail: ReceiptDetailUiState,
    type: RdTypography,
    viewerDocumentId: MutableState<String?>,
    paneModifier: Modifier,
) {
    // paneModifier is supplied by RdSplitPane and carries the width it assigns to this side.
    Column(modifier = paneModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Belegvorschau; ein Klick öffnet die Dokumentansicht
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(c.subtle, RdTheme.shapes.control)
                .border(BorderStroke(1.dp, c.borderControl), RdTheme.shapes.control)
                .rdClickable({
                    // This stores the receipt id, not a document id. ReceiptsScreen maps it
                    // through documentIdFor, and when that returns null no viewer opens.
                    viewerDocumentId.value = detail.id
                }),
            contentAlignment = Alignment.Center,
        ) {
            val img = detail.previewImage
            if (img != null) {
                // The decode is cached per preview array instance, so it does not repeat on every
                // recomposition while the same bytes stay in state.
                val bmp = remember(img) { img.decodeToImageBitmap() }
                Image(
                    bitmap = bmp,
                    contentDescription = detail.fileName,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // This fallback caption is shown when the receipt has no preview bytes. The box
                // stays clickable and still opens the viewer.
                BasicText(
                    text = "Belegvorschau · ${detail.fileName}",
                    style = type.caption.copy(color = c.muted),
                )
            }
        }
        // The hash is kept to one line and cut with an ellipsis, so a long value cannot push the
        // pane taller.
        BasicText(
            text = "${PurchasesStrings.originalUnchangedHash} ${detail.hash}",
            style = type.mono.copy(color = c.textFaint, fontSize = 10.5.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * A null pick from the dropdown is ignored, and no update is sent to the view model.
 */
private fun onAccountPicked(viewModel: ReceiptsViewModel, picked: Account?) {
    picked?.let { viewModel.updateAccount(it.id) }
}

/**
 * For an account with number 4930 and name "Porto" this gives "4930 Porto". A null account,
 * meaning detail.accountId matched none of the expense accounts, falls back to the receipt's own
 * accountLabel.
 */
private fun accountLabel(detail: ReceiptDetailUiState, account: Account?): String =
    account?.let { a -> "${a.number} ${a.name}" } ?: detail.accountLabel

private fun onVatRatePicked(viewModel: ReceiptsViewModel, picked: Int?) {
    picked?.let { viewModel.updateVatRate(it) }
}

/**
 * 19 becomes "19 %", and null shows the VAT placeholder string.
 */
private fun vatRateLabel(rate: Int?): String =
    rate?.let { percent -> "$percent %" } ?: PurchasesStrings.vatPlaceholder

/**
 * Unlike the account and VAT handlers there is no null check, because the payment dropdown is
 * typed with the non-null ReceiptPayment.
 */
private fun onPaymentPicked(viewModel: ReceiptsViewModel, payment: ReceiptPayment) {
    viewModel.updatePayment(payment)
}

private fun paymentLabel(payment: ReceiptPayment): String = payment.label

// Detail pane of one receipt: recognized fields with confidence, account, VAT rate,
// payment method and the booking actions.
@Composable
private fun receiptViewerPane(
    detail: ReceiptDetailUiState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: ReceiptsViewModel,
    state: State<ReceiptsUiState>,
    paneModifier: Modifier,
) {
    // Builds from top to bottom: recognized fields, review banners, account, optional VAT rate,
    // payment, then either the action buttons or the booked banner.
    Column(
        modifier = paneModifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(PurchasesStrings.recognizedDataTitle, style = typography.cardTitle.copy(color = colors.ink))
            BasicText("${detail.sourceLabel} · ${detail.documentDateLabel}", style = typography.caption.copy(color = colors.muted))
        }
        // A field below 70 % is tinted with the warning colours. Its bar uses the same cut-off, so
        // 69 gets a warning box and a warning bar, while 70 gets neither.
        detail.fields.forEach { field ->
            val lowConfidence = field.confidencePercent < 70
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(field.label, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
                Box(
                    modifier = Modifier.weight(1f)
                        .height(32.dp)
                        .background(
                            if (lowConfidence) colors.bannerWarnBg else colors.surface,
                            RdTheme.shapes.controlSmall,
                        )
                        .border(
                            BorderStroke(1.dp, if (lowConfidence) colors.bannerWarnBorder else colors.borderControl),
                            RdTheme.shapes.controlSmall,
                        )
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicText(
                        text = field.value,
                        style = typography.body.copy(color = colors.ink),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                ConfidenceBarTwoTone(field.confidencePercent, Modifier.width(90.dp))
            }
        }
        // needsReview and vatNeedsReview are separate flags, so either warning banner can appear
        // without the other.
        if (detail.needsReview) {
            Banner(PurchasesStrings.reviewBanner, RdBannerVariant.Warning)
        }
        // Buchungskonto: vorausgewählt über accountId, im Dropdown änderbar.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(PurchasesStrings.fieldAccount, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
            // The selected account is resolved by id against the current expense accounts. When
            // nothing matches it is null, and the label then falls back to detail.accountLabel.
            val selectedAccount = state.value.expenseAccounts.firstOrNull { it.id == detail.accountId }
            val expenseAccounts = state.value.expenseAccounts
            RdDropdown(
                selected = selectedAccount,
                options = expenseAccounts,
                onSelect = { onAccountPicked(viewModel, it) },
                label = { account -> accountLabel(detail, account) },
            )
        }
        if (detail.vatNeedsReview) {
            Banner(PurchasesStrings.vatBanner, RdBannerVariant.Warning)
        }
        // The VAT picker appears only when the state asks for it. The VAT banner above depends on
        // its own flag and can show without the picker.
        if (detail.vatPickerVisible) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(PurchasesStrings.fieldVatRate, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
                // Only 19, 7 and 0 can be picked. detail.vatPercent may be null, in which case the
                // placeholder label is shown.
                RdDropdown(
                    selected = detail.vatPercent,
                    options = listOf(19, 7, 0),
                    onSelect = { onVatRatePicked(viewModel, it) },
                    label = { percent -> vatRateLabel(percent) },
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(PurchasesStrings.fieldPayment, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
            // Nach dem Buchen wird die Zahlungsart nur noch als Info angezeigt.
            if (detail.status == "GEBUCHT") {
                // Once the status is "GEBUCHT", the payment is shown as plain text from
                // paymentInfo and can no longer be changed here.
                BasicText(detail.paymentInfo, style = typography.body.copy(color = colors.ink))
            } else {
                RdDropdown(
                    selected = detail.payment,
                    options = ReceiptPayment.entries,
                    onSelect = { onPaymentPicked(viewModel, it) },
                    label = { payment -> paymentLabel(payment) },
                )
            }
        }
        // The booking buttons exist only before booking. This uses the same status string compare
        // as the payment row, so both switch together.
        if (detail.status != "GEBUCHT") {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // "Later" and "book" take no arguments. They act on whatever receipt the view
                    // model currently has selected, with the account, VAT and payment already sent
                    // through the pickers.
                    SecondaryButton(PurchasesStrings.later, { viewModel.later() })
                    PrimaryButton(PurchasesStrings.bookConfirmed, { viewModel.bookAsExpense() }, icon = "done_all")
                }
            }
        } else {
            // The booked banner prefers bookedAccountLabel and uses the pre-selected accountLabel
            // only when that is null.
            Banner(
                "${PurchasesStrings.bookedSuccessPrefix} ${detail.bookedAccountLabel ?: detail.accountLabel} · ${PurchasesStrings.bookedSuccessSuffix}",
                RdBannerVariant.Success,
            )
        }
    }
}

/** List body: one [ReceiptListItemContent] row per receipt, keyed by id. */
private fun receiptsList(
    state: State<ReceiptsUiState>,
    colors: RdColors,
    viewModel: ReceiptsViewModel,
    typography: RdTypography,
    scope: LazyListScope,
) {
    // rows is read once, so the key lambda and the item content index into the same list snapshot
    // for this pass.
    val rows = state.value.rows
    // One content object is built for the whole list and called per index with the item scope. It
    // receives both the rows snapshot and the live State.
    val content = ReceiptListItemContent(rows, colors, viewModel, state, typography)
    // Keys come from receipt ids, so row state follows a receipt when the list reorders. Ids must
    // be unique within rows, because LazyColumn rejects duplicate keys.
    scope.items(rows.size, key = { rows[it].id }) { index -> content(this, index) }
}
