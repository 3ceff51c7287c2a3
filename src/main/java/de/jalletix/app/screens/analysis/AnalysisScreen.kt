package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

// Initial vertical scroll offset of the analysis page.
val LocalAnalysisInitialScroll: ProvidableCompositionLocal<Int> = staticCompositionLocalOf { 0 }


@Composable
fun AnalysisScreen() {
    val viewModel = koinViewModel<AnalysisViewModel>()
    val state by viewModel.state.collectAsState()
    AnalysisBody(state, viewModel)
}

@Composable
fun AnalysisBody(state: AnalysisUiState, viewModel: AnalysisViewModel, hover: Int? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The local is read only as the initial value: once the scroll state is remembered, later
    // changes to LocalAnalysisInitialScroll do not move the page. The default of 0 starts at the
    // top.
    val scroll = rememberScrollState(LocalAnalysisInitialScroll.current)
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Spacing of 4.dp keeps the title and subtitle together, apart from the 18.dp gap between
        // sections.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BasicText("Analyse", style = typography.pageTitle.copy(color = colors.ink))
            BasicText(
                "Wie l\u00e4uft Ihr Gesch\u00e4ft? Umsatz, Kosten, Gewinn, Steuern, Liquidit\u00e4t und Kunden - mit Erkl\u00e4rung zu jedem Diagramm.",
                style = typography.body.copy(color = colors.muted),
            )
        }
        AnalysisContent(state, viewModel, hover)
    }
}
