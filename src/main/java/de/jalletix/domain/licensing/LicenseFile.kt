package de.jalletix.domain.licensing

import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * A license delivered as one signed text file (.rdlicense).
 * Format:
 *   {"alg":"Ed25519",
 *    "payload":"<base64(payload JSON bytes)>",
 *    "signature":"<base64(sig over the raw payload bytes)>"}
 */
@Serializable
public data class LicenseFile(
    val alg: String = ALG,
    val payload: String,
    val signature: String,
) {
    public companion object {
        public const val EXTENSION: String = "rdlicense"
        public const val ALG: String = "Ed25519"

        /**
         * This only shapes the outer file. ignoreUnknownKeys lets parse accept extra top-level
         * fields.
         */
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }

        /** Parses a license file; null if it is not valid JSON / not a license file. */
        public fun parse(text: String): LicenseFile? =
            runCatching { json.decodeFromString(serializer(), text) }.getOrNull()

        /** Serializes a license file to its on-disk text form. */
        public fun encode(file: LicenseFile): String = json.encodeToString(serializer(), file)

        /** Signs [payload] with the Ed25519 [privateKey] into a transportable file. */
        public fun sign(payload: LicensePayload, privateKey: PrivateKey): LicenseFile {
            // Uses the default compact Json, not the pretty-printing one. The signature covers
            // these exact bytes, and they are stored as base64, so a verifier checks the decoded
            // bytes without re-serializing.
            val payloadBytes = Json.encodeToString(LicensePayload.serializer(), payload)
                .toByteArray(Charsets.UTF_8)
            // The algorithm is fixed here rather than read from alg. initSign throws unless
            // privateKey is an Ed25519 key.
            val signer = Signature.getInstance("Ed25519")
            signer.initSign(privateKey)
            signer.update(payloadBytes)
            val sig = signer.sign()
            return LicenseFile(
                alg = ALG,
                payload = Base64.getEncoder().encodeToString(payloadBytes),
                signature = Base64.getEncoder().encodeToString(sig),
            )
        }
    }
}
