package de.jalletix.app.screens.purchases

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.domain.purchases.ReceiptPayment
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

// Detail pane of one receipt: recognized fields with confidence, account, VAT rate,
// payment method and the booking actions.
@Composable
private fun ReceiptDetailPane(
    detail: ReceiptDetailUiState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: ReceiptsViewModel,
    state: State<ReceiptsUiState>,
    paneModifier: Modifier,
) {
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
        detail.fields.forEach { field ->
            val lowConfidence = field.confidencePercent < 70
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 110 dp label width is the same in every row, so the controls line up
                // in one column.
                BasicText(field.label, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
                // weight(1f) gives the value box the width left over after the 110 dp label and
                // the 90 dp confidence bar.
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
                    // A single ellipsized line keeps long recognized values inside the fixed 32 dp
                    // box height.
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
        if (detail.needsReview) {
            Banner(PurchasesStrings.reviewBanner, RdBannerVariant.Warning)
        }
        // Buchungskonto: vorausgewählt über accountId, im Dropdown änderbar.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(PurchasesStrings.fieldAccount, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
            // This is null when no expense account has the detail's accountId, so the dropdown
            // then starts with nothing selected.
            val selectedAccount = state.value.expenseAccounts.firstOrNull { it.id == detail.accountId }
            val expenseAccounts = state.value.expenseAccounts
            RdDropdown(
                selected = selectedAccount,
                options = expenseAccounts,
                onSelected = { viewModel.selectExpenseAccount(it) },
                labelOf = { account -> detail.accountLabel },
            )
        }
        if (detail.vatNeedsReview) {
            Banner(PurchasesStrings.vatBanner, RdBannerVariant.Warning)
        }
        if (detail.vatPickerVisible) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(PurchasesStrings.fieldVatRate, modifier = Modifier.width(110.dp), style = typography.small.copy(color = colors.text3))
                // The options are offered in the order 19, 7, 0, and the chosen value goes
                // straight to the view model.
                RdDropdown(
                    selected = detail.vatPercent,
                    options = listOf(19, 7, 0),
                    onSelected = { viewModel.selectVatPercent(it) },
                    labelOf = { percent -> "$percent %" },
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
                BasicText(detail.paymentInfo, style = typography.body.copy(color = colors.ink))
            } else {
                RdDropdown(
                    selected = detail.payment,
                    options = ReceiptPayment.entries,
                    onSelected = { viewModel.selectPayment(it) },
                    labelOf = { payment -> payment.name },
                )
            }
        }
        if (detail.status != "GEBUCHT") {
            // The outer row pushes the button group to the right edge, and the inner row spaces
            // the two buttons 8 dp apart.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton(PurchasesStrings.later, { viewModel.later() })
                    PrimaryButton(PurchasesStrings.bookConfirmed, { viewModel.bookAsExpense() }, icon = "done_all")
                }
            }
        } else {
            Banner(
                "${PurchasesStrings.bookedSuccessPrefix} ${detail.bookedAccountLabel ?: detail.accountLabel} · ${PurchasesStrings.bookedSuccessSuffix}",
                RdBannerVariant.Success,
            )
        }
    }
}
