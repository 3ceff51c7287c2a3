package de.jalletix.domain.sandbox

import java.io.File

/**
 * App-wide handle to the security-scoped bookmark store. Stays null when not set. Callers use [picked]
 * so a user-chosen folder stays reachable after relaunch.
 */
object SandboxFolders {
    @Volatile
    var instance: SecurityScopedFolders? = null

    /** Persists bookmark access for a user-picked folder. Best-effort: failures are ignored.
     *  No-op when [instance] is null. */
    fun picked(folder: File) {
        // Exceptions from remember are swallowed, so picking a folder never fails because of
        // bookmark storage.
        runCatching { instance?.remember(folder) }
    }
}
