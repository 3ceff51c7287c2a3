package de.jalletix.domain.store

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Verifiziert ein Apple-StoreKit-2-JWS gegen die Apple-Root-Zertifizierungsstelle — plattformneutral auf der JVM (`java.security`).
 *
 * Prüft: ES256-Header, Kettenlänge 3, dass das Wurzel-Zertifikat per SHA-256 dem konfigurierten Apple-Root-CA-G3-Fingerabdruck
 * entspricht, Gültigkeitszeiträume, die Signaturverkettung leaf→intermediate→root, die CA-Eigenschaft von Intermediate und Root,
 * die Apple-OIDs (Marker-Extension) auf Leaf und WWDR-Intermediate, die ES256-Signatur des Payloads mit dem Leaf-Zertifikat,
 * Pflichtfelder, Widerruf sowie Bundle-ID und Produkt-ID des Payloads. Scheitert die Prüfung, liefert [verify] null.
 */
class AppleJwsVerifier(
    /** Hex-SHA-256-Fingerabdruck des vertrauenswürdigen Apple-Root-CA-G3-Zertifikats. Default: Apple Root CA - G3 (bekannter Wert). */
    private val rootSha256: String = APPLE_ROOT_CA_G3_SHA256,
    /** Erwartete Bundle-ID des Payloads. Default: Jalletix. */
    private val bundleId: String = BUNDLE_ID,
) {
    companion object {
        const val BUNDLE_ID = "de.jalletix.app"
        const val APPLE_ROOT_CA_G3_SHA256 = "63343ABFB89A6A03EBB57E9B3F5FA7BE7C4F5C756F3017B3A8C488C3653E9179"
        private const val OID_MAC_APP_STORE_RECEIPT = "1.2.840.113635.100.6.11.1"
        private const val OID_WWDR_INTERMEDIATE = "1.2.840.113635.100.6.2.1"
    }

    /** Verifiziert und liefert die Transaktion, oder null bei ungültigem JWS, abgelaufener Kette, nicht passender Bundle-/Produkt-ID oder Konfigurationsfehler. */
    fun verify(jws: String, expectedProductId: String, nowMillis: Long): AppleTransaction? = try {
        // Every exception from decoding, JSON parsing or certificate checks ends here as null,
        // because checkValidity and verify throw on failure instead of returning false.
        verifyOrThrow(jws, expectedProductId, nowMillis)
    } catch (_: Exception) {
        null
    }

    private fun verifyOrThrow(jws: String, expectedProductId: String, nowMillis: Long): AppleTransaction? {
        val parts = jws.trim().split('.')
        if (parts.size != 3) return null
        val dec = Base64.getUrlDecoder()
        // Header and payload are base64url, and the decoder also accepts them without padding, as
        // JWS sends them.
        val header = Json.parseToJsonElement(String(dec.decode(parts[0]), Charsets.UTF_8)).jsonObject
        if (str(header, "alg") != "ES256") return null
        val x5c = header["x5c"] as? JsonArray ?: return null
        // x5c entries use standard Base64, not base64url, so they need a separate decoder.
        val chain = x5c.map { parseCert(Base64.getDecoder().decode(it.jsonPrimitive.content)) }
        // Genau Leaf, WWDR-Intermediate und Apple-Root ("Apple Root CA - G3"): keine kürzere oder andere Kette akzeptieren.
        if (chain.size != 3) return null
        val payload = Json.parseToJsonElement(String(dec.decode(parts[1]), Charsets.UTF_8)).jsonObject
        val root = chain.last()
        // Das **letzte** x5c-Zertifikat muss der bekannte, konfigurierte Apple-Root-CA-G3-Fingerabdruck sein — erst dann vertrauen wir
        // der Kette (sonst könnte ein Angreifer mit einem eigenen Zertifikat als "Root" eine beliebige JWS signieren).
        if (!sha256Hex(root.encoded).equals(rootSha256, ignoreCase = true)) return null
        // Validity is checked at the payload's signedDate, or at nowMillis if it is absent. An
        // older JWS is therefore judged against the certificates as they stood when it was signed.
        val at = Date(longField(payload, "signedDate") ?: nowMillis)
        chain.forEach { it.checkValidity(at) }
        chain[0].verify(chain[1].publicKey)
        chain[1].verify(root.publicKey)
        // The root must also verify against its own key, so it has to be self-signed.
        root.verify(root.publicKey)
        // Intermediate und Root müssen CA-Zertifikate sein.
        if (chain[1].basicConstraints < 0 || root.basicConstraints < 0) return null
        // Apple-Abgrenzung: die signierende Kette muss — zusätzlich zur Wurzel — den App-Store-Leaf-Marker auf dem Leaf und das
        // WWDR-Intermediate tragen.
        if (chain[0].getExtensionValue(OID_MAC_APP_STORE_RECEIPT) == null) return null
        if (chain[1].getExtensionValue(OID_WWDR_INTERMEDIATE) == null) return null

        val raw = dec.decode(parts[2])
        // An ES256 signature is exactly 64 bytes: 32 for r, then 32 for s.
        if (raw.size != 64) return null
        // x5c[0]-Zertifikat steht für die Prüfung der JWS-Signatur bereit.
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(chain[0].publicKey)
            // The signed input is the two received segments joined by a dot, exactly as sent and
            // not re-serialized from the parsed JSON.
            update((parts[0] + "." + parts[1]).toByteArray(Charsets.US_ASCII))
            if (!verify(rawToDer(raw))) return null
        }

        // Pflichtfelder prüfen — ohne sie ist das Payload nicht eindeutig zuordenbar.
        val transactionId = str(payload, "transactionId") ?: return null
        val productId = str(payload, "productId") ?: return null
        val bundle = str(payload, "bundleId") ?: return null
        // A revocationDate that is present and not JSON null marks the transaction revoked.
        val tx = AppleTransaction(
            transactionId = transactionId,
            productId = productId,
            bundleId = bundle,
            purchaseDateMillis = longField(payload, "purchaseDate"),
            signedDateMillis = longField(payload, "signedDate"),
            revoked = payload["revocationDate"] != null && payload["revocationDate"] !is JsonNull,
            environment = str(payload, "environment"),
        )
        // A correctly signed transaction still yields null if the bundle ID or product ID differs
        // or if it is revoked.
        return tx.takeIf { it.bundleId == bundleId && it.productId == expectedProductId && !it.revoked }
    }

    private fun str(obj: JsonObject, k: String): String? = (obj[k] as? JsonPrimitive)?.contentOrNull

    private fun longField(obj: JsonObject, k: String): Long? = (obj[k] as? JsonPrimitive)?.longOrNull
    private fun parseCert(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

    /**
     * Produces uppercase hex, so byte 0x0A becomes "0A". The fingerprint comparison ignores case.
     */
    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02X".format(it) }

    /** JWS-ES256 verwendet roh `r||s` (2×32 Byte); `Signature` erwartet DER — hier umwandeln. */
    private fun rawToDer(raw: ByteArray): ByteArray {
        fun derInt(b: ByteArray): ByteArray {
            // DER integers must be minimal, so leading zero bytes are dropped. An all-zero value
            // becomes a single 0 byte.
            var v = b.dropWhile { it == 0.toByte() }.toByteArray()
            if (v.isEmpty()) v = byteArrayOf(0)
            // A set high bit would read as negative, so a 0 byte is prepended. Example: an r
            // starting with 0x80 encodes as 02 21 00 80 … in 35 bytes.
            if (v[0] < 0) v = byteArrayOf(0) + v
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val seq = derInt(raw.copyOfRange(0, 32)) + derInt(raw.copyOfRange(32, 64))
        // Example: two 35-byte integers give 70 bytes, which are emitted as 30 46 followed by both
        // integers.
        return (if (seq.size < 128) byteArrayOf(0x30, seq.size.toByte()) else byteArrayOf(0x30, 0x81.toByte(), seq.size.toByte())) + seq
    }
}
