package de.jalletix.app.background

import de.jalletix.domain.AppInfo
import de.jalletix.domain.logging.Log
import de.jalletix.domain.sandbox.LoginItemStatus
import de.jalletix.domain.sandbox.MacNative
import java.io.File

/**
 * "Auto-start after login", plattformspezifisch:
 *  - macOS: LaunchAgent unter ~/Library/LaunchAgents/de.jalletix.app.autostart.plist
 *  - Windows: Registry HKCU\...\CurrentVersion\Run
 *  - **Mac App Store**: keine LaunchAgent-Plist und kein `reg`-/Prozessaufruf; stattdessen der
 *    native Login-Item-Pfad ([MacNative.loginItemStatus]/[MacNative.setLoginItem]).
 *
 * Der Eintrag zeigt immer auf die INSTALLIERTE App (jpackage.app-path).
 */
object Autostart {
    private val os = System.getProperty("os.name").lowercase()
    private val isMac = os.contains("mac")
    private val isWindows = os.contains("win")
    private const val LABEL = "de.jalletix.app.autostart"
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    /** Installierte App (jpackage), sonst null. */
    private val launcher: String?
        get() = System.getProperty("jpackage.app-path")?.takeIf { File(it).exists() }

    private val loginItem: MacNative?
        get() = MacNative.get()

    fun isAvailable(): Boolean =
        if (AppInfo.isAppStore()) {
            // Nativer Login-Item-Pfad: verfügbar, solange der Status nicht UNSUPPORTED ist.
            loginItem?.let { it.loginItemStatus() != LoginItemStatus.UNSUPPORTED } ?: false
        } else {
            // Needs jpackage.app-path to name an existing file; otherwise autostart is
            // unavailable.
            launcher != null && (isMac || isWindows) && !isMsix()
        }

    /** Windows-Store-(MSIX-)Pakete liegen unter `\WindowsApps\`; dort bleibt Autostart ausgeblendet. */
    private fun isMsix(): Boolean =
        if (isWindows) launcher?.contains("\\WindowsApps\\", ignoreCase = true) == true
        else false

    private fun plist(): File = File(System.getProperty("user.home"), "Library/LaunchAgents/$LABEL.plist")

    fun isEnabled(): Boolean = when {
        // Without MacNative this reports false.
        AppInfo.isAppStore() -> loginItem?.loginItemStatus() == LoginItemStatus.ENABLED
        isMac -> plist().exists()
        isWindows -> runCatching {
            val p = ProcessBuilder("reg", "query", RUN_KEY, "/v", "JalleTix").redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so a full pipe cannot stall reg; the value
            // name and exit code 0 must both hold.
            p.inputStream.bufferedReader().readText().contains("JalleTix") && p.waitFor() == 0
        }.getOrDefault(false)
        else -> false
    }

    /**
     * Setzt/entfernt den Autostart. `enabled==true → true` nur bei Erfolg; `enabled==false → true`
     * nach dem Deaktivieren. Ausnahmen werden geloggt und liefern `false`.
     */
    fun setEnabled(enabled: Boolean): Boolean = runCatching {
        val exe = launcher
        when {
            // Checked first, so a store build never writes a plist or runs reg.
            AppInfo.isAppStore() ->
                // Native macOS Login-Items-Registrierung, kein LaunchAgent.
                loginItem?.setLoginItem(enabled) ?: false
            isMac && enabled && exe != null -> {
                plist().parentFile.mkdirs()
                plist().writeText("""
                    <?xml version="1.0" encoding="UTF-8"?>
                    <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                    <plist version="1.0">
                    <dict>
                      <key>Label</key><string>$LABEL</string>
                      <key>ProgramArguments</key>
                      <array><string>${xml(exe)}</string><string>--background</string></array>
                      <key>RunAtLoad</key><true/>
                    </dict>
                    </plist>
                    """.trimIndent() + "\n")
                true
            }
            // delete() is false when the file is already gone; the exists check still counts that
            // as disabled.
            isMac && !enabled -> plist().delete() || !plist().exists()
            isWindows && enabled && exe != null ->
                ProcessBuilder("reg", "add", RUN_KEY, "/v", "JalleTix", "/t", "REG_SZ",
                    "/d", "\"$exe\" --background", "/f").start().waitFor() == 0
            isWindows && !enabled -> {
                // The exit code is not checked, so a missing value still returns true.
                ProcessBuilder("reg", "delete", RUN_KEY, "/v", "JalleTix", "/f").start().waitFor()
                true
            }
            else -> false
        }
    }.onFailure { Log.warn("Autostart", "Autostart konnte nicht geändert werden: ${it.message}") }
        .getOrDefault(false)

    /**
     * & is replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;". Quotes stay as
     * they are, which element text allows.
     */
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
