package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.app.screens.analysis.AnalysisBody
import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme

/** Content for the full analysis screenshot: the analysis body on the theme's
 *  canvas colour, inside the Mac-flavoured application theme. */
private fun renderAnalysisScreenshotsFull(analysisVm: AnalysisViewModel, hover: Int?): @Composable () -> Unit = {
    RdTheme(RdPlatform.Mac) {
        // The canvas colour is read inside the RdTheme block, so the background takes the Mac
        // theme's colour.
        Box(Modifier.fillMaxSize().background(RdTheme.colors.canvas)) {
            // The body receives the view model's current state value, the view model itself and
            // the caller's hover value unchanged.
            AnalysisBody(analysisVm.state.value, analysisVm, hover)
        }
    }
}
