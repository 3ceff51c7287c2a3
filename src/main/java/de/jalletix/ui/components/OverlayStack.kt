package de.jalletix.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import de.jalletix.ui.i18n.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * Geteilter Overlay-Stack. Overlay-Komponenten registrieren sich über
 * [RegisterOverlay]; ohne umgebenden Provider liefert [LocalRdOverlays]
 * einen eigenen, leeren Stack.
 */
val LocalRdOverlays = compositionLocalOf { RdOverlayStack() }

/**
 * Registriert [onDismiss] im Overlay-Stack, solange der Aufrufer Teil der
 * Komposition ist; beim Verlassen wird die Registrierung wieder entfernt.
 */
@Composable
fun RegisterOverlay(onDismiss: () -> Unit) {
    val stack = LocalRdOverlays.current
    // Reading the latest onDismiss through this state lets the pushed lambda stay registered
    // across recompositions instead of re-pushing whenever the caller passes a new lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Keyed on the stack, so a different provided stack disposes the old registration and pushes
    // onto the new one.
    DisposableEffect(stack) {
        val unregister = stack.push { currentOnDismiss() }
        onDispose { unregister() }
    }
}

/**
 * [DropdownMenu][androidx.compose.material3.DropdownMenu], das sich im
 * Overlay-Stack registriert, solange es geöffnet ist. Verhalten sonst
 * identisch zur Material-API.
 */
@Composable
fun RdDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // When expanded turns false, this call leaves the composition and its registration is removed.
    if (expanded) RegisterOverlay(onDismissRequest)
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        content = content,
    )
}

/** Ein Eintrag eines [RdDropdownMenu] mit übersetztem Text. */
@Composable
fun RdDropdownMenuItem(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    DropdownMenuItem(text = { BasicText(text) }, onClick = onClick, modifier = modifier)
}
