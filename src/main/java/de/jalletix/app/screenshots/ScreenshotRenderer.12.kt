package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.preview.DemoPreviewBackend
import de.jalletix.app.shell.Shell
import de.jalletix.app.shell.ShellUiState
import de.jalletix.app.shell.Sidebar
import de.jalletix.app.shell.Toolbar
import de.jalletix.ui.theme.RdTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Composable
private fun WinChromePreviewContent() {
    // Body region of the Windows desktop chrome: sidebar, toolbar and a filled
    // content area on the canvas colour.
    val nav = previewNavigator()
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        Sidebar(state = ShellUiState(), nav = nav, onCompleteSetup = {}, onOpenSettings = {})
        // weight(1f) gives this column all the width left after the sidebar.
        Column(modifier = Modifier.weight(1f)) {
            Toolbar(nav = nav, isWindows = true, onMinimize = {}, onToggleMaximize = {}, onClose = {})
            // Fills the height below the toolbar, so the canvas colour reaches the bottom edge.
            Box(modifier = Modifier.weight(1f).background(RdTheme.colors.canvas))
        }
    }
}

/**
 * Unconfined runs each launched coroutine at once on the calling thread until its first
 * suspension; SupervisorJob keeps one failed child from cancelling the rest of the scope.
 */
private fun previewNavigator(): de.jalletix.app.navigation.Navigator =
    de.jalletix.app.navigation.Navigator(
        DemoPreviewBackend(), CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
    )

/** The full app [Shell] with a no-op callback, as shown in each store screenshot. */
@Composable
private fun renderStoreShotsShell(
    nav: de.jalletix.app.navigation.Navigator,
) {
    Shell(nav, {})
}

/**
 * Store screenshot content for [name]; only the analysis shot starts
 * scrolled to [scroll], every other shot starts at the top.
 */
@Composable
private fun renderStoreShotsContent(
    name: String,
    scroll: Int,
    nav: de.jalletix.app.navigation.Navigator,
) {
    // Any name other than "store_7_analysis" provides 0, so a non-zero scroll never carries into
    // other shots.
    androidx.compose.runtime.CompositionLocalProvider(
        de.jalletix.app.screens.analysis.LocalAnalysisInitialScroll provides
            (if (name == "store_7_analysis") scroll else 0),
    ) {
        renderStoreShotsShell(nav = nav)
    }
}
