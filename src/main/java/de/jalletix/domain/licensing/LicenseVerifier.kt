package de.jalletix.domain.licensing

import de.jalletix.domain.AppInfo
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Verifies a license file ([LicenseFile]) against the vendor's Ed25519
 * public key. LOCAL and offline: it proves the license was issued by the
 * vendor and was not tampered with, but says nothing about expiry or device
 * binding.
 */
class LicenseVerifier(private val publicKeys: List<PublicKey>) {
    constructor(publicKey: PublicKey) : this(listOf(publicKey))

    fun verify(text: String): LicenseVerification {
        val file = LicenseFile.parse(text) ?: return LicenseVerification.Invalid("Die Datei ist keine gültige Lizenzdatei.")
        // The algorithm is checked before any decoding, so only Ed25519 files get to signature
        // checking.
        if (file.alg != "Ed25519") return LicenseVerification.Invalid("Unbekanntes Signaturverfahren.")
        val payloadBytes = runCatching { Base64.getDecoder().decode(file.payload) }.getOrNull()
            ?: return LicenseVerification.Invalid("Die Lizenzdaten sind beschädigt.")
        val signature = runCatching { Base64.getDecoder().decode(file.signature) }.getOrNull()
            ?: return LicenseVerification.Invalid("Die Lizenzsignatur ist beschädigt.")

        // Any one trusted key is enough. A key that throws, such as one of the wrong type, counts
        // as a mismatch, so the remaining keys are still tried. An empty key list rejects every
        // license.
        val valid = publicKeys.any { key ->
            runCatching { Signature.getInstance("Ed25519").apply { initVerify(key); update(payloadBytes) }.verify(signature) }
                .getOrDefault(false)
        }
        if (!valid) {
            return LicenseVerification.Invalid("Die Signatur der Lizenz ist ungültig. Die Datei wurde verändert oder stammt nicht vom Hersteller.")
        }

        // The payload is parsed only after the signature checks out, so unsigned bytes never reach
        // the JSON decoder. Unknown fields are ignored, so payloads carrying extra fields still
        // load.
        val payload = runCatching {
            Json { ignoreUnknownKeys = true }.decodeFromString(LicensePayload.serializer(), String(payloadBytes, Charsets.UTF_8))
        }.getOrNull() ?: return LicenseVerification.Invalid("Die Lizenzdaten sind unlesbar.")
        return LicenseVerification.Valid(payload)
    }

    companion object {
        /**
         * TESTING-ONLY escape hatch. Path to an extra public key file to
         * trust alongside the bundled key — dev builds only
         * ([AppInfo.isDevBuild]).
         */
        fun devKeyFromEnvironment(): String? =
            if (AppInfo.isDevBuild) System.getProperty("rd.devLicenseKey") else null

        /** Decodes a Base64-encoded X.509 (DER) Ed25519 public key. */
        fun decodePublicKey(base64: String): PublicKey =
            KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())))

        /**
         * Builds a verifier from the public key bundled as a resource. By
         * default, in dev builds only, a second key file can be supplied via
         * the `rd.devLicenseKey` system property.
         */
        fun embedded(devKeyPath: String? = devKeyFromEnvironment()): LicenseVerifier {
            val keys = mutableListOf<PublicKey>()
            // Only the first non-blank line that does not start with "#" is used as the key. If
            // the resource is missing, no key is added.
            LicenseVerifier::class.java
                .getResourceAsStream("/de/jalletix/licensing/vendor-public-key.txt")
                ?.use { stream ->
                    String(stream.readBytes(), Charsets.UTF_8)
                        .lineSequence()
                        .map { it.trim() }
                        .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                        ?.let { keys += decodePublicKey(it) }
                }
            // A blank path is ignored. An unreadable or malformed dev key file is skipped without
            // error, leaving only the bundled key.
            devKeyPath?.takeIf { it.isNotBlank() }?.let { path ->
                runCatching { keys += decodePublicKey(File(path).readText()) }
            }
            return LicenseVerifier(keys)
        }
    }
}
