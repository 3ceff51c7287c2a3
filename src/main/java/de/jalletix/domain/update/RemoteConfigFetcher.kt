/*
 * Fetches release hints from the Firebase Remote Config REST fetch endpoint and maps its entries
 * into a ReleaseInfo, falling back to defaults for blank values. Each fetch needs an installation
 * ID, which is taken from the preferences cache or registered through the installations endpoint
 * and then cached. If the fetch with that ID fails, a new ID is registered and the fetch is tried
 * once more. Network, status and parse failures in these steps give null instead of an exception.
 * In development builds a system property can redirect both hosts.
 */
package de.jalletix.domain.update

import de.jalletix.domain.AppInfo
import de.jalletix.domain.settings.AppPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.Properties

/**
 * Abruf von Update-/Release-Hinweisen über **Firebase Remote Config** (Parameter `latest_version`,
 * `download_url`, `latest_version_notes`, `min_supported_version`).
 *
 * Die Remote-Config-REST-API verlangt eine Firebase-Installation-ID. Wir registrieren diese über
 * `firebaseinstallations.googleapis.com` (mit `projectId`/`appId`/`apiKey` aus [remote-config.properties])
 * und cachen sie in den App-Einstellungen. Konfiguration leer → `null`.
 */
class RemoteConfigFetcher(private val prefs: AppPreferences) : ReleaseInfoSource {

    /**
     * The connect timeout of 8 seconds is separate from the 15-second per-request timeout set in
     * post.
     */
    private val http: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A missing resource leaves the Properties empty, so the getters below return empty strings
     * and fetch returns null.
     */
    private val config: Properties by lazy {
        Properties().apply {
            RemoteConfigFetcher::class.java
                .getResourceAsStream("/de/jalletix/update/remote-config.properties")
                ?.use { load(it) }
        }
    }
    private val projectId get() = config.getProperty("projectId").orEmpty()
    private val appId get() = config.getProperty("appId").orEmpty()
    private val apiKey get() = config.getProperty("apiKey").orEmpty()
    /** Only in a development build: `-Drd.remoteConfigHost` takes the place of both Firebase hosts. */
    private val devHost get() = System.getProperty("rd.remoteConfigHost")?.takeIf { AppInfo.isDevBuild }?.trimEnd('/')

    override fun fetch(): ReleaseInfo? {
        if (projectId.isBlank() || apiKey.isBlank()) return null
        // A null installation ID or any failed fetch leads to one retry with a newly registered
        // ID. A second failure returns null.
        val entries = fetchEntries(installationId()) ?: run {
            // FID evtl. abgelaufen → neu registrieren und einmal erneut versuchen.
            fetchEntries(installationId(forceNew = true)) ?: return null
        }
        // Blank or missing entries fall back to defaults: both versions become "0.0.0", the link
        // becomes DEFAULT_DOWNLOAD_URL, and notes stay empty.
        return ReleaseInfo(
            latestVersion = entries.str("latest_version").ifBlank { "0.0.0" },
            downloadUrl = entries.str("download_url").ifBlank { DEFAULT_DOWNLOAD_URL },
            notes = entries.str("latest_version_notes"),
            minSupportedVersion = entries.str("min_supported_version").ifBlank { "0.0.0" },
        )
    }

    private fun fetchEntries(fid: String?): JsonObject? {
        if (fid == null) return null
        val url = "${devHost ?: "https://firebaseremoteconfig.googleapis.com"}/v1/projects/$projectId/namespaces/firebase:fetch?key=$apiKey"
        val body = """{"appId":"$appId","appInstanceId":"$fid","languageCode":"de-DE","sdkVersion":"rd-${AppInfo.version}"}"""
        val resp = post(url, body, emptyMap()) ?: return null
        if (resp.statusCode() !in 200..299) return null
        return runCatching {
            // A 2xx body without "entries" yields an empty object, so fetch still builds a
            // ReleaseInfo with defaults. A body that is not a JSON object yields null.
            json.parseToJsonElement(resp.body()).jsonObject["entries"]?.jsonObject ?: JsonObject(emptyMap())
        }.getOrNull()
    }

    private fun installationId(forceNew: Boolean = false): String? {
        // The cached ID is reused unless forceNew. The cache is only overwritten after a
        // successful registration.
        if (!forceNew) prefs.get(KEY_FID)?.let { return it }
        val fid = newFid()
        val url = "${devHost ?: "https://firebaseinstallations.googleapis.com"}/v1/projects/$projectId/installations"
        val body = """{"fid":"$fid","appId":"$appId","authVersion":"FIS_v2","sdkVersion":"w:0.6.4"}"""
        val resp = post(url, body, mapOf("x-goog-api-key" to apiKey)) ?: return null
        if (resp.statusCode() !in 200..299) return null
        val confirmed = runCatching {
            json.parseToJsonElement(resp.body()).jsonObject["fid"]?.jsonPrimitive?.content
        }.getOrNull() ?: return null
        // The ID stored is the one the server returned, not the one generated locally.
        prefs.put(KEY_FID, confirmed)
        return confirmed
    }

    /**
     * Exceptions from URI.create or send become null. Non-2xx responses are still returned so
     * callers can check the status.
     */
    private fun post(url: String, body: String, headers: Map<String, String>): HttpResponse<String>? =
        runCatching {
            val b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
            headers.forEach { (k, v) -> b.header(k, v) }
            http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        }.getOrNull()

    /**
     * A missing key yields an empty string. Present values are trimmed.
     */
    private fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content?.trim().orEmpty()

    companion object {
        private const val KEY_FID = "update.firebaseInstallationId"
        const val DEFAULT_DOWNLOAD_URL = "https://app-updates.example/download"

        /** 22-Zeichen-FID im FIS_v2-Format (erstes Halbbyte 0b0111), Base64url ohne Padding. */
        private fun newFid(): String {
            val bytes = ByteArray(17).also { SecureRandom().nextBytes(it) }
            // Keeps the low nibble and sets the high nibble to 0111, e.g. 0xA3 and 0x0F gives
            // 0x03, or 0x70 gives 0x73.
            bytes[0] = ((0x70 or (bytes[0].toInt() and 0x0F))).toByte() // erster 4-Bit-Block = 0b0111
            // 17 bytes are 136 bits, which is 23 unpadded Base64 characters. take(22) keeps the
            // first 132 bits.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).take(22)
        }
    }
}
