package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.pdf.PdfContentArea

// Millimetre fields of the letterpaper content area, followed by the reset button.
@Composable
private fun FlowRowScope.LetterpaperCardFields(area: PdfContentArea, vm: LetterpaperCardViewModel) {
    // Each field passes its new value to an apply helper together with the area captured in this
    // composition, so an edit starts from the values currently shown.
    MmField("Inhalt beginnt (Seite 1)", "letterpaper-field-firstTop", area.firstTopMm) {
        applyFirstTop(vm, area, it)
    }
    MmField("Folgeseiten beginnen", "letterpaper-field-followTop", area.followTopMm) {
        applyFollowTop(vm, area, it)
    }
    MmField("Inhalt endet", "letterpaper-field-bottom", area.bottomMm) {
        applyBottom(vm, area, it)
    }
    MmField("Rand links", "letterpaper-field-left", area.leftMm) {
        applyLeft(vm, area, it)
    }
    MmField("Rand rechts", "letterpaper-field-right", area.rightMm) {
        applyRight(vm, area, it)
    }
    // The fixed 18 dp top offset lowers the button within its flow-row slot and does not follow
    // changes to the field layout.
    Box(modifier = Modifier.padding(top = 18.dp), contentAlignment = Alignment.TopStart) {
        SettingsSecondary("Standardwerte", onClick = vm::resetDefaults)
    }
}
