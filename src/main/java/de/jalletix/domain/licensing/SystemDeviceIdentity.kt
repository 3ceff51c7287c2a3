/*
 * Derives this device's platform, display name and fingerprint id. The platform comes from
 * os.name, and any system that matches neither "mac" nor "win" is treated as Linux. The id and
 * name are lazy, so external commands run only on first access. The id hashes a hardware
 * identifier, or else a random UUID stored under the workspace, with a fixed prefix.
 */
package de.jalletix.domain.licensing

import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.sandbox.MacNative
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Derives a stable device fingerprint from a native hardware UUID
 * (IOPlatformUUID, /etc/machine-id, MachineGuid), falling back to a random
 * id persisted in the workspace; the raw identifier is hashed. The name is
 * best-effort (hostname).
 */
class SystemDeviceIdentity(private val paths: WorkspacePaths) : DeviceIdentity {
    private val os = System.getProperty("os.name").orEmpty().lowercase()

    override val platform: String = when {
        os.contains("mac") -> "macos"
        os.contains("win") -> "windows"
        else -> "linux"
    }

    override val name: String by lazy {
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?.removeSuffix(".local")?.takeIf { it.isNotBlank() } ?: (System.getenv("COMPUTERNAME") ?: "Computer")
    }

    override val id: String by lazy {
        // A blank result, or an exception thrown by a command, also falls back to the stored id.
        val raw = runCatching { hardwareId() }.getOrNull().takeUnless { it.isNullOrBlank() }
            ?: fallbackId()
        sha256("jalletix-device:$raw").take(32)
    }

    private fun hardwareId(): String? = when {
        platform == "macos" -> {
            if (AppInfo.isAppStore()) {
                MacNative.get()?.platformUuid()
            } else {
                run(
                    "ioreg", "-rd1", "-c", "IOPlatformExpertDevice",
                )?.lineSequence()?.firstOrNull { it.contains("IOPlatformUUID") }
                    ?.substringAfter("=")?.trim()?.trim('"')
            }
        }
        // Takes the last whitespace-separated token of the MachineGuid line, which is the value
        // that follows the type column.
        platform == "windows" -> run(
            "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid",
        )?.lineSequence()?.firstOrNull { it.contains("MachineGuid") }?.trim()
            ?.split(Regex("\\s+"))?.lastOrNull()
        else -> listOf(File("/etc/machine-id"), File("/var/lib/dbus/machine-id"))
            .firstOrNull { it.isFile }?.readText()?.trim()
    }

    private fun fallbackId(): String {
        val file = File(File(paths.root, "license"), "device-id")
        // The UUID is written once and reused on later runs; if the write fails, the next run
        // generates a new id.
        return file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { runCatching { file.parentFile.mkdirs(); file.writeText(it) } }
    }

    private fun run(vararg cmd: String): String? {
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is drained before waiting; a timeout or a non-zero exit yields null.
        val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        return if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) out else null
    }
}
