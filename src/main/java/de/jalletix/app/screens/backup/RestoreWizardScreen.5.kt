/*
 * Draws the version-check and preview steps of a restore wizard, both reading from a shared
 * RestoreWizardState. Each step returns without drawing anything until its part of the state is
 * set: version for the check step, and the prepared manifest for the preview. The version step
 * shows two pass/fail rows through CheckLine and then exactly one banner. The preview lists the
 * manifest fields as label/value rows.
 */
package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// One result line of a check: a green or red icon, the text and an optional error detail.
@Composable
private fun CheckLine(text: String, ok: Boolean, detail: String? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        modifier = Modifier.padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The ok flag picks both the icon name and its tint, so a row is either a green check or a
        // red error.
        Icon(
            if (ok) "check_circle" else "error",
            size = 18.dp,
            tint = if (ok) colors.toneGreenFg else colors.toneRedFg
        )
        Column {
            BasicText(text, style = typography.body.copy(color = colors.ink))
            // A detail line is drawn only when it is non-null, and it is always red, even when ok
            // is true.
            if (detail != null) {
                BasicText(detail, style = typography.small.copy(color = colors.toneRedFg))
            }
        }
    }
}

@Composable
private fun VersionStep(state: RestoreWizardState) {
    // Returns early so the step stays empty until the version comparison has filled state.version.
    val v = state.version ?: return
    StepHeading(
        "Version",
        "Die Programm- und Datenversion der Sicherung wird mit dieser Installation verglichen."
    )
    Panel {
        // Each row passes when its flag is false, so a blocked backup marks the data version red.
        CheckLine("Programmversion", !v.backupFromNewerApp)
        CheckLine("Datenversion", !v.blocked)
    }
    when {
        v.blocked -> Banner(
            "Die Sicherung stammt aus einer neueren Programmversion und kann hier nicht geöffnet werden. Bitte aktualisieren Sie JalleTix.",
            RdBannerVariant.Error,
            title = "Wiederherstellung nicht möglich"
        )
        v.backupFromNewerApp -> Banner(
            "Die Sicherung wurde mit einer neueren Programmversion erstellt. Die Daten lassen sich öffnen, einzelne neue Funktionen fehlen ggf. bis zum Update.",
            RdBannerVariant.Warning
        )
        v.olderSchema -> Banner(
            "Die Sicherung ist älter. Beim Öffnen wird sie automatisch auf die aktuelle Datenversion gebracht.",
            RdBannerVariant.Info
        )
        else -> Banner("Die Versionen sind kompatibel.", RdBannerVariant.Success)
    }
}

@Composable
private fun PreviewStep(state: RestoreWizardState) {
    // Draws nothing if either prepared or its manifest is null.
    val m = state.prepared?.manifest ?: return
    StepHeading("Vorschau", "Das enthält die Sicherung „${m.companyName}“.")
    Panel {
        // Numeric fields become text through string templates, and the creation time is formatted
        // by PortalDate.
        val rows = listOf(
            "Firma" to m.companyName,
            "Sicherung erstellt" to PortalDate.formatDateTime(m.createdAtUtc),
            "Von" to m.createdBy,
            "Rechnungen" to "${m.invoiceCount}",
            "Kunden" to "${m.customerCount}",
            "Programmversion" to m.appVersion,
            "Protokollversion" to "${m.portalVersion}"
        )
        // Rows are drawn in list order, each as one KeyValue line.
        rows.forEach { (l, v) -> KeyValue(l, v) }
    }
}
