/*
 * Shows a modal when a company's key cannot be used. The host reads the current problem from the
 * injected CompanyOpener's state, shows nothing while it is null, and otherwise passes a denied
 * flag and the company name to the stateless dialog. The dialog only picks its texts, button label
 * and icon from that flag and reports clicks back. The host decides what the main button does:
 * retry on denied access, otherwise a reset to the restore wizard.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.domain.company.CompanyKeyProblem
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject

/**
 * Zeigt einen Dialog, sobald der Schlüssel einer Firma nicht verfügbar ist –
 * je nach Ursache mit erneutem Versuch oder Wiederherstellung aus einer Sicherung.
 */
@Composable
fun CompanyKeyUnavailableHost() {
    val opener = koinInject<CompanyOpener>()
    val navigator = koinInject<Navigator>()
    val prompt by opener.problem.collectAsState()
    // Returning early leaves the composable empty, so the dialog disappears as soon as the problem
    // state becomes null again.
    val p = prompt ?: return
    val e = p.exception
    // Any reason other than ACCESS_DENIED falls into the missing-key branch, which offers restore
    // from a backup instead of a retry.
    val denied = e.reason == CompanyKeyProblem.ACCESS_DENIED
    val name = e.companyName
    // Both callbacks call dismissProblem first, so the prompt is cleared before the retry runs or
    // the navigation reset happens.
    CompanyKeyUnavailableDialog(
        denied = denied,
        companyName = name,
        onPrimary = {
            opener.dismissProblem()
            if (denied) p.retry() else navigator.resetTo(Route.RestoreWizard)
        },
        onCancel = { opener.dismissProblem() },
    )
}

@Composable
fun CompanyKeyUnavailableDialog(
    denied: Boolean,
    companyName: String,
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Dismissing the modal routes to onCancel, so closing it without a button behaves like the
    // cancel button: the problem is cleared and nothing else runs.
    Modal(onDismiss = onCancel, width = 460.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(colors.toneRedBg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("lock", size = 22.dp, tint = colors.toneRedFg)
                }
                // The weight gives the text column the width left beside the fixed 40dp icon box,
                // so long company names wrap instead of pushing the icon aside.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BasicText(
                        if (denied) "Schlüsselbund-Zugriff nicht erlaubt" else "Schlüssel der Firma fehlt",
                        style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                    )
                    BasicText(
                        if (denied) CompanyKeyTexts.denied(companyName) else CompanyKeyTexts.missing(companyName),
                        style = typography.body.copy(color = colors.text2),
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                SecondaryButton(label = "Abbrechen", onClick = onCancel)
                if (denied) {
                    PrimaryButton(label = "Erneut versuchen", onClick = onPrimary, icon = "refresh")
                } else {
                    PrimaryButton(label = "Sicherung wiederherstellen", onClick = onPrimary, icon = "restore")
                }
            }
        }
    }
}
