package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

private fun letterpaperCardState(state: State<LetterpaperState>): LetterpaperState = state.value

private fun mmFieldVersion(version: MutableIntState): Int = version.intValue

private fun setMmFieldVersion(version: MutableIntState, value: Int) {
    version.intValue = value
}

private fun mmFieldText(text: MutableState<String>): String = text.value

private fun setMmFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

// Commits the typed millimetre value if it is a whole number, then bumps the version
// so the field resets its text either way.
private fun mmFieldCommit(
    text: MutableState<String>,
    onCommit: (Float) -> Unit,
    version: MutableIntState,
) {
    // "12.5", "12,5" or " 12" fail toIntOrNull and commit nothing; "25" commits 25f.
    mmFieldText(text).toIntOrNull()?.let { onCommit(it.toFloat()) }
    setMmFieldVersion(version, mmFieldVersion(version) + 1)
}

internal fun dragLineValue(value: State<Float>): Float = value.value

internal fun dragLineScale(scale: State<Float>): Float = scale.value

internal fun dragLineChange(change: State<(Float) -> Unit>): (Float) -> Unit = change.value

internal fun dragLineDone(done: State<() -> Unit>): () -> Unit = done.value

/** Shows the current letterpaper file and the buttons to upload, replace or remove it. */
@Composable
private fun RowScope.letterpaperCardSettingsRow(
    settings: LetterpaperSettings,
    typography: RdTypography,
    colors: RdColors,
    vm:
    LetterpaperCardViewModel,
) {
    // Only the part after the last '/' is shown, so "a/b/logo.pdf" reads "logo.pdf"; a value
    // without '/' is shown whole. A null file falls back to the default-design notice.
    val fileLabel = settings.firstFile?.substringAfterLast('/')
        ?: "Kein Briefpapier hochgeladen - es gilt das Standarddesign."
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            fileLabel,
            style = typography.body.copy(color = if (settings.active) colors.ink else colors.muted),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val label = if (settings.active) {
                "Briefpapier ersetzen…"
            } else {
                "Briefpapier hochladen…"
            }
            SettingsSecondary(
                label,
                {
                    // A null result from the chooser imports nothing.
                    FileChoosers.openFile("Briefpapier wählen", FILE_TYPES)?.let { vm.importFirst(it) }
                },
            )
            // Removal is offered only while the letterpaper is active, which also decides the
            // button label and the ink or muted text colour, independent of whether firstFile is
            // set.
            if (settings.active) {
                SettingsSecondary("Entfernen", vm::remove)
            }
        }
    }
}

/** File types offered in the letterpaper file chooser. */
private val FILE_TYPES = listOf("png", "jpg", "jpeg", "webp", "pdf")
