package de.jalletix.app

import androidx.compose.runtime.DisposableEffectResult

/** No-op result for a DisposableEffect with nothing to clean up. */
class DisposeHandle : DisposableEffectResult {
    /**
     * Calling this any number of times has no effect.
     */
    override fun dispose() {}
}
