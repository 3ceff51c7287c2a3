/*
 * A key-event callback that calls the dismiss action on an Escape key press and reports that event
 * as handled.
 */
package de.jalletix.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Escape schließt den Dialog.
 */
private class EscapeKeyHandler(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events and all other keys return false and are left unconsumed.
        if (e.type != KeyEventType.KeyDown || e.key != Key.Escape) return false
        onDismiss()
        return true
    }
}
