package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.localRdPlatform
import de.jalletix.ui.theme.tabularNums

@Composable
private fun DatevSuccess(state: DatevUiState, viewModel: DatevExportViewModel, onDismiss: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // With no result yet, nothing is drawn, so callers may show this before the export has
    // produced one.
    val result = state.result ?: return
    val isMac = localRdPlatform.current.isMac()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.bannerSuccessBg, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, colors.bannerSuccessBorder), RoundedCornerShape(10.dp))
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                "check_circle",
                Modifier.size(22.dp),
                22.dp,
                colors.okIcon,
                filled = true,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BasicText(
                    datevStrings.successTitle,
                    style = typography.body.copy(colors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                )
                // Monospace with tabular digits gives every digit the same width, so numbers in
                // the file name line up.
                BasicText(
                    result.fileName,
                    style = typography.mono.copy(colors.ink, fontSize = 12.sp).tabularNums(),
                )
                // Summary and logged note share one line, joined by a middle dot.
                BasicText(
                    "${result.contentSummary} · ${datevStrings.loggedSuffix}",
                    style = typography.small.copy(colors.bannerSuccessText, fontSize = 12.sp),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the label depends on the platform; both variants call the same reveal action.
            val revealLabel =
                if (isMac) datevStrings.revealMac else datevStrings.revealWin
            SecondaryButton(
                revealLabel,
                onClick = viewModel::reveal,
            )
            PrimaryButton(
                datevStrings.done,
                onClick = onDismiss,
            )
        }
    }
}
