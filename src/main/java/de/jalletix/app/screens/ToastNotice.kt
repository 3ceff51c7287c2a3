package de.jalletix.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import de.jalletix.app.util.SaveNotices

/**
 * Host für Save-Toasts: zeigt [message] einmal je Nachricht über
 * [SaveNotices] an und meldet es danach per [onShown] zurück. Ob die
 * Nachricht in [successes] enthalten ist, bestimmt das an [SaveNotices]
 * übergebene Flag.
 */
@Composable
fun ToastNotice(
    message: String?,
    onShown: () -> Unit,
    successes: Collection<String> = emptyList(),
) {
    // A null message returns before the effect, so nothing is shown and `onShown` is not called.
    val current = message ?: return
    LaunchedEffect(current) {
        // The flag is true for any message outside `successes`, so always true with the default
        // empty list.
        SaveNotices.show(current, current !in successes)
        onShown()
    }
}
