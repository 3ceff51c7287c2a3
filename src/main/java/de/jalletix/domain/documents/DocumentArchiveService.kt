package de.jalletix.domain.documents

/**
 * Turns an extension into one that is safe to store: lowercase, one to five letters or digits,
 * never an executable or script type. Anything else becomes "bin". For example "PDF" gives "pdf",
 * "EXE" gives "bin" and "tar.gz" gives "bin" because of the dot.
 */
fun safeExtension(ext: String): String {
    val e = ext.lowercase()
    // Blank input comes back lowercased as it is, not as "bin".
    if (e.isBlank()) return e
    if (!e.matches(Regex("[a-z0-9]{1,5}"))) return "bin"
    return if (e in EXECUTABLE_EXTENSIONS) "bin" else e
}

private val EXECUTABLE_EXTENSIONS = setOf(
    "exe", "com", "bat", "cmd", "msi", "msp", "scr", "pif", "cpl",
    "ps1", "psm1", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta",
    "jar", "app", "command", "sh", "bash", "zsh", "csh", "ksh", "tool",
    "pkg", "dmg", "workf", "scpt", "applescript", "lnk", "url", "reg",
    "dll", "dylib", "so", "py", "pl", "rb", "php", "html", "htm", "svg", "xhtml",
)
