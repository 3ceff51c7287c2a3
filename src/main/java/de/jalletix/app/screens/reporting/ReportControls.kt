/*
 * Shows a secondary button that opens a dropdown offering a PDF and a CSV export. The button sets
 * a remembered open flag that drives the menu; picking an item clears the flag and then runs its
 * callback in a coroutine.
 */
package de.jalletix.app.screens.reporting

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.jalletix.ui.components.RdDropdownMenu
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlinx.coroutines.launch

@Composable
fun ExportMenuButton(
    text: String,
    pdfLabel: String,
    csvLabel: String,
    onPdf: () -> Unit,
    onCsv: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = "picture_as_pdf",
    enabled: Boolean = true,
) {
    // Remembered so the flag survives recomposition; it starts false, so the menu is closed at
    // first.
    var open by remember { mutableStateOf(false) }
    // This scope is bound to the composition, so callbacks still running are cancelled when the
    // button leaves it.
    val scope = rememberCoroutineScope()
    Box(modifier, contentAlignment = Alignment.TopStart) {
        SecondaryButton(text, { open = true }, icon = icon, enabled = enabled)
        // Dismissing only resets the flag and calls neither export callback.
        RdDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The flag is cleared before launching, so the menu closes without waiting for the
            // export to finish.
            DropdownMenuItem(
                text = { BasicText(pdfLabel, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink)) },
                onClick = { open = false; scope.launch { onPdf() } },
            )
            DropdownMenuItem(
                text = { BasicText(csvLabel, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink)) },
                onClick = { open = false; scope.launch { onCsv() } },
            )
        }
    }
}
