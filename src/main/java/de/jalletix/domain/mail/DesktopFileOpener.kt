/*
 * Opens a file with the system's default application, first through AWT Desktop when it supports
 * OPEN, otherwise by running the host platform's open command.
 */
package de.jalletix.domain.mail

import de.jalletix.domain.AppInfo
import java.awt.Desktop
import java.io.File

/** Oeffnet Dateien bevorzugt ueber Desktop.open, sonst mit dem Befehl der Plattform. */
object DesktopFileOpener : FileOpener {
    override fun open(file: File): Boolean {
        try {
            if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            ) {
                Desktop.getDesktop().open(file)
                return true
            }
        } catch (_: Throwable) {
            // Desktop.open ist nicht nutzbar; weiter mit dem Plattform-Befehl.
        }

        // In app-store builds no platform command is started, so a failed or unsupported Desktop
        // path ends with false.
        if (AppInfo.isAppStore()) return false

        val command = when (HostOs.current()) {
            HostOs.MAC -> listOf("/usr/bin/open", file.absolutePath)
            HostOs.WINDOWS -> listOf("rundll32", "url.dll,FileProtocolHandler", file.absolutePath)
            HostOs.OTHER -> listOf("xdg-open", file.absolutePath)
        }
        return runCatching {
            val result = SystemProcessRunner.run(LaunchCommand(command, 3_000, true), false)
            // A null or zero exit code counts as success; any thrown exception yields false.
            result.exitCode == null || result.exitCode == 0
        }.getOrDefault(false)
    }
}
