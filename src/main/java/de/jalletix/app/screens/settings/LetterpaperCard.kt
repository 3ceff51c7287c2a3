package de.jalletix.app.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun LetterpaperCard(vm: LetterpaperCardViewModel = koinViewModel()) {
    // Recomposes the body whenever the view model emits a new state.
    val state by vm.state.collectAsState()
    LetterpaperCardBody(state, vm)
}

@Composable
fun LetterpaperCardBody(
    state: LetterpaperState,
    vm: LetterpaperCardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val s = state.settings
    SettingsCard(title = "Eigenes Briefpapier") {
        letterpaperCardBodyContent(state, vm, s, typography, colors, it)
    }
}

@Composable
private fun RemoveLetterpaperDialog(
    resetLayout: Boolean,
    vm: LetterpaperCardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Closing the modal calls cancelRemove, the same as cancelling.
    Modal(onClose = vm::cancelRemove, maxWidth = 460.dp) {
        removeDialogContent(typography, colors, resetLayout, vm)
    }
}

/**
 * "jpg" and "jpeg" both appear because JPEG files use either extension.
 */
private val FILE_TYPES = listOf("pdf", "png", "jpg", "jpeg")

/**
 * 210 × 297 mm is the ISO 216 A4 page size.
 */
private const val PAGE_WIDTH_MM: Float = 210f

private const val PAGE_HEIGHT_MM: Float = 297f
