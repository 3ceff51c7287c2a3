package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

// Lays out a section title above a padded content slot.
@Composable
private fun GallerySection(title: String, content: @Composable () -> Unit) {
  val colors = LocalRdColors.current
  val typography = LocalRdTypography.current
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The theme's ink colour replaces any colour in sectionTitle, so the title follows the palette
    // whatever the typography sets.
    BasicText(text = title, style = typography.sectionTitle.copy(color = colors.ink))
    // The 10dp top padding is the only gap between title and content, since the Column adds no
    // spacing.
    Box(modifier = Modifier.padding(top = 10.dp), contentAlignment = Alignment.TopStart) { content() }
  }
}
