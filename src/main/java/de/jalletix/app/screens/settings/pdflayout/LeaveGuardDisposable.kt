/*
 * Clears the navigator's leave guard when a disposable effect ends.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.runtime.DisposableEffectResult

import de.jalletix.app.navigation.Navigator

private class LeaveGuardDisposable(
    private val navigator: Navigator,
    private val guard: (String) -> String?,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves alone any newer guard that another effect has set.
        if (navigator.leaveGuard === guard) navigator.leaveGuard = null
    }
}
