package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the dialog that confirms removal of a letterpaper,
// with its reset-layout checkbox and its cancel and confirm buttons.

@Composable
private fun RemoveLetterpaperDialogContent(
    typography: RdTypography,
    colors: RdColors,
    resetLayout: Boolean,
    vm: LetterpaperCardViewModel,
) {
    // UI tests find this dialog, the checkbox and the confirm button by these test tags, so
    // renaming a tag breaks those lookups.
    Column(
        Modifier.testTag("letterpaper-remove-dialog"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BasicText("Briefpapier entfernen?", style = typography.sectionTitle.copy(color = colors.ink))
        BasicText(
            "Danach gilt wieder das Standarddesign. Ihr Layout (verschobene Blöcke, " +
                "Ränder und Beginn des Inhalts, Rücksendezeile) wurde für dieses " +
                "Briefpapier eingestellt und würde sonst auch das Standarddesign prägen.",
            style = typography.body.copy(color = colors.text2),
        )
        // Opt-in to also drop the layout set up for this letterpaper, so its
        // leftovers don't keep shaping the standard design.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Stateless checkbox: the tick shows the resetLayout passed in, and each toggle goes
            // to the view model, so the dialog keeps no choice of its own and only redraws when
            // the caller passes a new value.
            RdCheckbox(
                checked = resetLayout, onCheckedChange = vm::resetLayoutChange,
                modifier = Modifier.testTag("letterpaper-remove-reset-layout"),
                label = tr("Layout auf Design-Standard zurücksetzen"),
            )
            BasicText("Layout auf Design-Standard zurücksetzen", style = typography.body.copy(color = colors.ink))
        }
        // Arrangement.End packs both buttons against the right edge, 8 dp apart, with cancel left
        // of confirm.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Both actions go straight to the view model, and this content never closes itself.
            SecondaryButton(label = "Abbrechen", onClick = vm::cancelRemove)
            PrimaryButton(
                label = "Briefpapier entfernen",
                onClick = vm::confirmRemove,
                modifier = Modifier.testTag("letterpaper-remove-confirm"),
            )
        }
    }
}
