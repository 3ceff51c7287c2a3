package de.jalletix.app.screens.purchases

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.data.Account
import de.jalletix.domain.purchases.ReceiptPayment
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

// Receipt detail pane and the helpers that turn picker selections and values into labels.

@Composable
private fun ReceiptDetailPane(
    c: RdColors,
    detail: ReceiptDetailUiState,
    type: RdTypography,
    viewerDocumentId: MutableState<String?>,
    paneModifier: Modifier,
) {
    Column(modifier = paneModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Belegvorschau; ein Klick öffnet die Dokumentansicht
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(c.subtle, RdTheme.shapes.control)
                .border(BorderStroke(1.dp, c.borderControl), RdTheme.shapes.control)
                .rdClickable({
                    // The pane only writes the id; whoever owns this state decides how the viewer
                    // opens.
                    viewerDocumentId.value = detail.id
                }),
            contentAlignment = Alignment.Center,
        ) {
            val img = detail.previewImage
            if (img != null) {
                // Keyed on the image so decoding runs again only when a different array instance
                // arrives, not on every recomposition.
                val bmp = remember(img) { img.decodeToImageBitmap() }
                Image(
                    bitmap = bmp,
                    contentDescription = detail.fileName,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Without a preview image the file name fills the box so it never renders empty.
                BasicText(
                    text = "Belegvorschau · ${detail.fileName}",
                    style = type.caption.copy(color = c.muted),
                )
            }
        }
        // Kept to one line with ellipsis so a long hash cannot make the pane taller.
        BasicText(
            text = "${PurchasesStrings.originalUnchangedHash} ${detail.hash}",
            style = type.mono.copy(color = c.textFaint, fontSize = 10.5.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

private fun onAccountPicked(viewModel: ReceiptsViewModel, picked: Account?) {
    // A null pick leaves the current account unchanged.
    picked?.let { viewModel.updateAccount(it.id) }
}

private fun accountLabel(detail: ReceiptDetailUiState, account: Account?): String =
    account?.let { a -> "${a.number} ${a.name}" } ?: detail.accountLabel

private fun onVatRatePicked(viewModel: ReceiptsViewModel, picked: Int?) {
    // A null pick keeps the current rate.
    picked?.let { viewModel.updateVatRate(it) }
}

private fun vatRateLabel(rate: Int?): String =
    rate?.let { percent -> "$percent %" } ?: PurchasesStrings.vatPlaceholder

private fun onPaymentPicked(viewModel: ReceiptsViewModel, payment: ReceiptPayment) {
    viewModel.updatePayment(payment)
}

private fun paymentLabel(payment: ReceiptPayment): String = payment.label
