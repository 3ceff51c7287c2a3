package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.letterpaper.FollowMode
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.pdf.PdfContentArea
import de.jalletix.ui.components.SegmentedControl

// Content of the settings row that chooses the letterpaper for follow pages.
@Composable private fun RowScope.FollowModeContent(s: LetterpaperSettings, vm: LetterpaperCardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SegmentedControl(FollowMode.entries, s.followMode, { m ->
            // Choosing "own" without a file yet asks for the file first
            if (m == FollowMode.OWN && s.followFile == null) {
                // A cancelled chooser returns null, so nothing is imported and the mode stays as
                // it was.
                FileChoosers.openFile("Briefpapier für Folgeseiten wählen", FILE_TYPES)?.let(vm::importFollow)
            } else vm.setFollowMode(m)
        }, {
            when (it) {
                FollowMode.SAME -> "Gleiches Briefpapier"
                FollowMode.NONE -> "Ohne Briefpapier"
                FollowMode.OWN -> "Eigenes"
            }
        })
        if (s.followMode == FollowMode.OWN) SettingsSecondary("Briefpapier für Folgeseiten ersetzen…", onClick = {
            FileChoosers.openFile("Briefpapier für Folgeseiten wählen", FILE_TYPES)?.let(vm::importFollow)
        })
    }
}

@Composable private fun FlowRowScope.PreviewPagesContent(state: LetterpaperState, s: LetterpaperSettings, vm: LetterpaperCardViewModel) {
    // Only the first page passes addressWindowTouched; the follow page always passes false.
    LetterpaperPreviewPage("Seite 1", state.pages.getOrNull(0), "first", s, state.addressWindowTouched, vm)
    // The follow page preview also appears when rendering already produced a second page, even
    // with mode NONE. getOrNull passes null while that page is missing.
    if (s.followMode != FollowMode.NONE || state.pages.size > 1)
        LetterpaperPreviewPage("Folgeseite", state.pages.getOrNull(1), "follow", s, false, vm)
}

// Each helper changes one value of the content area and keeps the others.
private fun PdfContentArea.setTop(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(top = value))

private fun PdfContentArea.setBottom(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(bottom = value))

private fun PdfContentArea.setLeft(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(left = value))

private fun PdfContentArea.setRight(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(right = value))

/**
 * Kotlin's copy here is positional, so value goes into the fifth constructor parameter of
 * PdfContentArea. Reordering that class's parameters would silently change which field this sets.
 */
private fun PdfContentArea.setFollowTop(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(top, bottom, left, right, value))
