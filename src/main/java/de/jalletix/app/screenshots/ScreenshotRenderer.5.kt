package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.shell.ShellUiState
import de.jalletix.app.shell.Sidebar
import de.jalletix.app.shell.Toolbar
import de.jalletix.ui.theme.RdTheme

// Window chrome preview: the sidebar beside a column with the toolbar and an empty canvas.
@Composable
fun MacChromePreview() {
    // One navigator instance is shared by the sidebar and the toolbar.
    val navigator = Navigator()
    Row(Modifier.fillMaxSize()) {
        Sidebar(ShellUiState(), navigator, {}, {})
        Column(Modifier.weight(1f)) {
            Toolbar(navigator, true, {}, {}, {})
            // The weight gives the empty canvas all the height the toolbar leaves; without it the
            // contentless Box would measure zero and show no background.
            Box(Modifier.weight(1f).background(RdTheme.colors.canvas))
        }
    }
}
