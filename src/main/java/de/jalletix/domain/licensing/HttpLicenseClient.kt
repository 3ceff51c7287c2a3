/*
 * Implements the license client over HTTP. Each operation serializes its argument to JSON and
 * posts it to its own endpoint through the shared post helper. Connection failures, interruptions
 * and unreadable replies become Offline, and only a parsed body becomes Answer.
 */
package de.jalletix.domain.licensing

import de.jalletix.domain.AppInfo
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * HTTP-Lizenzclient: schickt die Anfragen als JSON per POST an den Lizenzserver unter [baseUrl].
 */
class HttpLicenseClient(
    private val baseUrl: String,
) : LicenseClient {

    /**
     * The 10-second limit covers only connecting, and each request sets its own 20-second limit.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    /**
     * Unknown keys in replies are skipped, and fields still at their default values are written
     * into requests as well.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override fun activate(request: ActivateRequest): ClientResult =
        post("/api/v1/activate", json.encodeToString(request))

    override fun deactivate(ref: ActivationRef): ClientResult =
        post("/api/v1/deactivate", json.encodeToString(ref))

    override fun validate(ref: ActivationRef): ClientResult =
        post("/api/v1/validate", json.encodeToString(ref))

    private fun post(path: String, body: String): ClientResult {
        return try {
            // Trailing slashes are trimmed so that a base URL ending in "/" does not produce a
            // double slash before the path.
            val req = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + path))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", "JalleTix/${AppInfo.version}")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()

            val res = http.send(req, HttpResponse.BodyHandlers.ofString())
            // Eine nicht lesbare Antwort gilt als Ausfall des Servers, unabhängig vom HTTP-Status.
            val parsed = runCatching { json.decodeFromString<LicenseServerResponse>(res.body()) }.getOrNull()
                ?: return ClientResult.Offline("Der Lizenzserver antwortet nicht korrekt (HTTP ${res.statusCode()}).")
            // A body that parses yields Answer whatever the HTTP status is, error codes included.
            ClientResult.Answer(parsed)
        } catch (e: IOException) {
            ClientResult.Offline("Keine Verbindung zum Lizenzserver.")
        } catch (e: InterruptedException) {
            // Sets the interrupt flag again so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt()
            ClientResult.Offline("Keine Verbindung zum Lizenzserver.")
        }
    }
}
