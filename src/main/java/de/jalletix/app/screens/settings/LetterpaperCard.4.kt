package de.jalletix.app.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Preview page: the letterpaper title above a bordered, A4-shaped preview box.
@Composable
private fun LetterpaperPreviewPage(
    title: String,
    image: ImageBitmap?,
    id: String,
    s: LetterpaperSettings,
    windowTouched: Boolean,
    vm: LetterpaperCardViewModel,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val area = s.area
    // Only the exact id "first" marks the first page; every other id, whatever its spelling, is
    // treated as a later page.
    val isFirst = id == "first"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BasicText(title, style = t.small.copy(color = c.text2))
        // The box is fixed at 300 dp wide, so the A4 ratio makes it about 424 dp tall (300 /
        // 0.7071). Its test tag embeds id, so each page preview gets its own tag.
        BoxWithConstraints(
            modifier =
                Modifier
                    .width(300.dp)
                    // A4 portrait (210 / 297)
                    .aspectRatio(0.7070707f)
                    .background(Color.White)
                    .border(BorderStroke(1.dp, c.borderCard))
                    .testTag("letterpaper-preview-$id"),
        ) {
            LetterpaperPreviewPageContent(image, t, c, isFirst, windowTouched, area, vm, id)
        }
    }
}
