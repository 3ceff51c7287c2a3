/*
 * Lets a composable bind optional shortcut actions to the shared ShortcutHandlersHolder for as
 * long as it stays composed. Registered wrappers always call the latest callbacks passed in, and
 * handleGlobalShortcut runs the newest registered non-null action.
 */
package de.jalletix.app.shortcuts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** Registry of the handlers the global shortcuts invoke. */
val LocalShortcutHandlers = staticCompositionLocalOf { ShortcutHandlersHolder() }

/**
 * Registers the given shortcut actions for the lifetime of the calling composition.
 */
@Composable
fun RegisterShortcuts(
    onNew: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    onPreview: (() -> Unit)? = null,
    onFilter: (() -> Unit)? = null,
) {
    val holder = LocalShortcutHandlers.current
    // Updated state lets the registered wrappers call new lambdas after recomposition without
    // registering again.
    val currentNew by rememberUpdatedState(onNew)
    val currentSave by rememberUpdatedState(onSave)
    val currentPreview by rememberUpdatedState(onPreview)
    val currentFilter by rememberUpdatedState(onFilter)

    // The keys track only nullness, so the effect re-registers only when an action appears or
    // disappears or the holder changes.
    DisposableEffect(holder, onNew != null, onSave != null, onPreview != null, onFilter != null) {
        val unregister = holder.register(
            onNew = if (onNew != null) ({ currentNew?.invoke() }) else null,
            onSave = if (onSave != null) ({ currentSave?.invoke() }) else null,
            onPreview = if (onPreview != null) ({ currentPreview?.invoke() }) else null,
            onFilter = if (onFilter != null) ({ currentFilter?.invoke() }) else null,
        )
        // Removing this entry lets earlier registrations' actions apply again.
        onDispose { unregister() }
    }
}
