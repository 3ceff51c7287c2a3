/*
 * Finds the per-user JalleTix directory under a platform-dependent base, creates it if needed and
 * returns it.
 */
@file:JvmName("WindowStateStoreKt")

package de.jalletix.app.window

import java.io.File

/** `%APPDATA%\RechnungDesk` (Windows) bzw. `~/Library/Application Support/JalleTix` (macOS). */
fun appDataDir(): File {
    // A missing os.name becomes "", which selects the APPDATA branch.
    val os = System.getProperty("os.name")?.lowercase() ?: ""
    val base =
        when {
            "mac" in os || "darwin" in os ->
                File(System.getProperty("user.home"), "Library/Application Support")
            else ->
                System.getenv("APPDATA")?.let(::File)
                    ?: File(System.getProperty("user.home"), "AppData/Roaming")
        }
    return File(base, "JalleTix").apply { mkdirs() }
}
