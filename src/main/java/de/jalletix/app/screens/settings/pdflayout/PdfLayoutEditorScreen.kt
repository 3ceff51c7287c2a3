package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.settings.SettingsSecondary
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// Settings row with the link into the layout editor and a short description.
@Composable
fun PdfLayoutEditorEntry() {
    val navigator: Navigator = koinInject()
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsSecondary("Layout anpassen", { navigator.push(Route.PdfLayoutEditor) }, icon = "tune")
        // weight(1f) gives the description only the width left after the link, so long text wraps
        // instead of pushing the link off the row.
        BasicText(
            "Logo, Infoblock, Fußzeile und Tabelle auf der Seite frei verschieben - mit Vorschau auf Ihrer echten Seite.",
            style = typography.small.copy(color = colors.muted),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The view model defaults to Koin's instance, and a caller can pass its own.
 */
@Composable
fun PdfLayoutEditorScreen(vm: PdfLayoutEditorViewModel = koinViewModel()) {
    // collectAsState recomposes the screen on every new state value.
    val state by vm.state.collectAsState()
    val navigator: Navigator = koinInject()
    PdfLayoutEditorBody(state, vm, navigator)
}

/**
 * Blocks in a fixed order; listOf keeps this order for anything that iterates it.
 */
private val LIST_BLOCKS = listOf(
    PdfLayoutBlock.LOGO, PdfLayoutBlock.COMPANY_HEADER, PdfLayoutBlock.SENDER_LINE,
    PdfLayoutBlock.ADDRESS, PdfLayoutBlock.INFO_BLOCK, PdfLayoutBlock.TITLE,
    PdfLayoutBlock.INTRO_TEXT, PdfLayoutBlock.BODY, PdfLayoutBlock.FOOTER,
    PdfLayoutBlock.PAGE_NUMBER, PdfLayoutBlock.FOLD_MARKS,
)
