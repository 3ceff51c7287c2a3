package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Komponenten-Galerie: alle Komponenten in einer Ansicht.
 */
@Composable
@Suppress("LongMethod")
fun Gallery(modifier: Modifier = Modifier) {
    val colors = LocalRdColors.current
    val type = LocalRdTypography.current
    // Background comes before padding, so the canvas colour also fills the 28 dp margin.
    Column(modifier = modifier.fillMaxSize().background(colors.canvas).padding(28.dp)) {
        BasicText("Komponenten-Galerie", style = type.pageTitle.copy(color = colors.ink))
        BasicText(
            "Alle :ui-Komponenten in einer Ansicht",
            style = type.small.copy(color = colors.muted),
        )
        Box(modifier = Modifier.padding(top = 20.dp)) {
            // The 24 dp gap goes only between sections, not before the first or after the last.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                // Each item is one section lambda, invoked inside the lazy list, so only sections
                // scrolled into view are composed.
                items(gallerySections()) { section -> section() }
            }
        }
    }
}

/**
 * List order is display order; adding a section here is enough to show it.
 */
private fun gallerySections(): List<@Composable () -> Unit> = listOf(
    { GallerySection("Button") { GalleryButtons() } },
    { GallerySection("TextField") { GalleryTextFields() } },
    { GallerySection("NumberField") { GalleryNumberFields() } },
    { GallerySection("Checkbox") { GalleryCheckboxes() } },
    { GallerySection("Select") { GallerySelect() } },
    { GallerySection("Nav-Kachel") { GalleryNavTiles() } },
    { GallerySection("Toast") { GalleryToasts() } },
    { GallerySection("form – Formular-Layout") { GalleryFormLayout() } },
    { GallerySection("table – Zebra-Liste mit Sticky-Header") { GalleryTableRun() } },
)
