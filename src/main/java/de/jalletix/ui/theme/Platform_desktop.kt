package de.jalletix.ui.theme

/**
 * Detects the host platform from the JVM system properties. macOS is detected by name;
 * any other OS falls back to the Windows posture. An explicit `rd.platform` system
 * property (`mac`/`macos`/`windows`/`win`) overrides detection.
 */
fun rdDetectPlatform(): RdPlatform {
    val override = System.getProperty("rd.platform")?.lowercase()
    // Absent or unrecognised override values fall through to detection from the OS name.
    when (override) {
        "mac", "macos" -> return RdPlatform.Mac
        "windows", "win" -> return RdPlatform.Windows
    }
    // A missing os.name becomes empty and so maps to Windows.
    val osName = System.getProperty("os.name")?.lowercase().orEmpty()
    return when {
        osName.contains("mac") || osName.contains("darwin") -> RdPlatform.Mac
        else -> RdPlatform.Windows
    }
}
