package de.jalletix.domain.backup

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Chunked authenticated encryption for backup files.
 *
 * The custom binary container is: magic `RDBK` | format byte | 4-byte big-endian header length
 * | JSON header | repeated `[4-byte big-endian ciphertext length][AES-256-GCM ciphertext]`.
 *
 * Chunk encryption conventions:
 *  - key: PBKDF2WithHmacSHA256(password, salt, iterations, 256)
 *  - nonce: the 8-byte nonce prefix + chunk index as a 4-byte big-endian integer (12 bytes total)
 *  - AAD: the raw header bytes + chunk index (4-byte big-endian) + a final-chunk byte (1/0)
 *  - chunk 0 carries the constant key-check plaintext; the importer decrypts it first
 *    and treats a GCM tag failure there as a wrong password
 */
internal object BackupCrypto {
    private const val MAGIC = "RDBK"
    private const val TAG_BITS = 128
    private val KEY_CHECK = "RDBK-KEY-CHECK-1".toByteArray(Charsets.UTF_8)

    const val DEFAULT_ITERATIONS = 600_000
    const val CHUNK_SIZE = 1_048_576

    /**
     * Unknown header fields from newer writers are ignored, and defaults are always written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Resolves the 256-bit AES key for a header, from the password or the Keychain-held raw key. */
    fun keyFor(
        header: BackupHeader,
        password: CharArray?,
        keychainKeyHex: String?,
    ): ByteArray = when (header.keyMode) {
        BackupKeyMode.PASSWORD -> {
            val pw = password
                ?: throw BackupException(BackupException.Kind.WRONG_PASSWORD, "password required")
            // The lambda throws, so a failure surfaces as BackupException rather than
            // IllegalArgumentException.
            require(pw.isNotEmpty()) { throw BackupException(BackupException.Kind.WRONG_PASSWORD, "password required") }
            deriveKey(pw, unb64(header.salt), header.iterations)
        }
        // A recovery key derives through the same PBKDF2 path as a password, from the normalized code.
        BackupKeyMode.RECOVERY_KEY -> {
            val code = password
                ?: throw BackupException(BackupException.Kind.WRONG_PASSWORD, "recovery key required")
            require(code.isNotEmpty()) { throw BackupException(BackupException.Kind.WRONG_PASSWORD, "recovery key required") }
            val normalized = RecoveryCode.normalize(code)
                ?: throw BackupException(BackupException.Kind.WRONG_PASSWORD, "not a valid recovery key")
            try {
                deriveKey(normalized, unb64(header.salt), header.iterations)
            } finally {
                // The normalized code is wiped even when derivation throws.
                normalized.fill('\u0000')
            }
        }
        BackupKeyMode.KEYCHAIN -> {
            val hex = keychainKeyHex
                ?: throw BackupException(BackupException.Kind.KEY_MISSING, "the backup key is not available on this computer")
            // Each pair of hex digits becomes one byte, so 64 digits give the 32-byte key.
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
    }

    fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's internal copy of the password. The caller's array is left
            // untouched.
            spec.clearPassword()
        }
    }

    /**
     * The exact bytes written before chunk 0. Every chunk binds them as AAD, so the decoder must
     * see exactly the bytes the encoder wrote.
     */
    private fun headerBytes(header: BackupHeader): ByteArray {
        val headerJson = json.encodeToString(BackupHeader.serializer(), header).toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(MAGIC.toByteArray(Charsets.UTF_8))
        out.write(header.format)
        out.write(ByteBuffer.allocate(4).putInt(headerJson.size).array())
        out.write(headerJson)
        return out.toByteArray()
    }

    /**
     * The 8-byte prefix plus the 4-byte index fill the 12 bytes exactly. A longer prefix overflows
     * the buffer, and a shorter one leaves zero bytes at the end. With a fresh random prefix per
     * backup, the same key never sees the same nonce twice within one file.
     */
    private fun nonce(prefix: ByteArray, index: Int): ByteArray =
        ByteBuffer.allocate(12).put(prefix).putInt(index).array()

    /**
     * Binding the index stops chunks from being reordered, and binding the final flag stops
     * trailing chunks from being cut off unnoticed. A 200-byte header gives a 205-byte AAD.
     */
    private fun aad(headerBytes: ByteArray, index: Int, isFinal: Boolean): ByteArray =
        ByteBuffer.allocate(headerBytes.size + 5)
            .put(headerBytes).putInt(index).put(if (isFinal) 1 else 0).array()

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad)
        }

    /** Reads only the plaintext header (for the import preview). */
    fun readHeader(file: File): BackupHeader = file.inputStream().buffered().use { readHeaderAndBytes(it).first }

    private fun readHeaderAndBytes(input: InputStream): Pair<BackupHeader, ByteArray> {
        val data = DataInputStream(input)
        try {
            val magic = ByteArray(4)
            data.readFully(magic)
            if (String(magic, Charsets.UTF_8) != MAGIC) throw BackupException(BackupException.Kind.NOT_A_BACKUP, "not a JalleTix backup file")
            val format = data.readUnsignedByte()
            // Formats 0 and 1 are accepted.
            if (format > 1)
                throw BackupException(BackupException.Kind.NEWER_FORMAT, "backup format $format is newer than this app supports")
            val len = data.readInt()
            // Caps the allocation before any parsing takes place.
            if (len !in 1..65_536) throw BackupException(BackupException.Kind.NOT_A_BACKUP, "invalid header length")
            val body = ByteArray(len).also(data::readFully)
            val header = try {
                json.decodeFromString(BackupHeader.serializer(), String(body, Charsets.UTF_8))
            } catch (e: Exception) {
                throw BackupException(BackupException.Kind.NOT_A_BACKUP, "unreadable header", e)
            }
            // Reject implausible parameters: an absurd `iterations` would make PBKDF2 hang the app.
            if (header.iterations !in 1_000..10_000_000 || header.chunkSize !in 1_024..16_777_216) {
                throw BackupException(BackupException.Kind.CORRUPT, "implausible header parameters")
            }
            // The header bytes exactly as stored, for use as AAD.
            val headerBytes = ByteArrayOutputStream().apply {
                write(magic); write(format)
                write(ByteBuffer.allocate(4).putInt(len).array()); write(body)
            }.toByteArray()
            return header to headerBytes
        } catch (e: EOFException) {
            throw BackupException(BackupException.Kind.NOT_A_BACKUP, "file too short", e)
        }
    }

    fun newHeader(
        mode: BackupKeyMode,
        iterations: Int,
        workspaceId: String,
        companyId: String,
        companyName: String,
        createdAt: String,
        appVersion: String,
        schemaVersion: Long,
        kind: String,
    ) = BackupHeader(
        iterations = iterations,
        salt = b64(randomBytes(16)),
        keyMode = mode,
        noncePrefix = b64(randomBytes(8)),
        workspaceId = workspaceId,
        companyId = companyId,
        companyName = companyName,
        createdAt = createdAt,
        appVersion = appVersion,
        schemaVersion = schemaVersion,
        kind = kind,
    )

    /**
     * Writes encrypted chunks into [target]. Closing the returned stream writes the final chunk and
     * closes [target]. Memory is bounded by one chunk regardless of archive size.
     */
    fun encryptingStream(target: OutputStream, header: BackupHeader, key: ByteArray): OutputStream {
        val hb = headerBytes(header)
        target.write(hb)
        val prefix = unb64(header.noncePrefix)
        var index = 0

        // Chunk 0: the key-check marker.
        emit(key, prefix, index, hb, target, KEY_CHECK, KEY_CHECK.size, isFinal = false)
        // Data chunks start at index 1, after the key-check chunk.
        index = 1

        return object : OutputStream() {
            private val buffer = ByteArray(header.chunkSize)
            private var filled = 0
            private var closed = false

            override fun write(b: Int) = write(byteArrayOf(b.toByte()))

            override fun write(b: ByteArray, off: Int, len: Int) {
                var offset = off; var remaining = len
                while (remaining > 0) {
                    // A full buffer is emitted only once more data arrives. The last full buffer
                    // is therefore held back so that close can flag it final. Writing exactly
                    // chunkSize bytes yields one final chunk and no extra empty one.
                    if (filled == buffer.size) {
                        emit(key, prefix, index, hb, target, buffer, filled, false); index++; filled = 0
                    }
                    val n = minOf(remaining, buffer.size - filled)
                    System.arraycopy(b, offset, buffer, filled, n)
                    filled += n; offset += n; remaining -= n
                }
            }

            /**
             * Buffered plaintext is not emitted on flush. A partial chunk waits until it is full
             * or the stream is closed.
             */
            override fun flush() { target.flush() }

            override fun close() {
                // A second close would otherwise append another final-flagged chunk.
                if (closed) return
                closed = true
                // Final chunk: whatever is buffered (possibly empty), flagged final.
                emit(key, prefix, index, hb, target, buffer, filled, isFinal = true)
                index++
                target.flush()
                target.close()
            }
        }
    }

    /** Returns the parsed header and a decrypting stream over the remaining chunks. */
    fun decryptingStream(
        source: InputStream,
        password: CharArray?,
        keychainKeyHex: String?,
    ): Pair<BackupHeader, InputStream> {
        val (header, hb) = readHeaderAndBytes(source)
        val key = keyFor(header, password, keychainKeyHex)
        val prefix = unb64(header.noncePrefix)
        val data = DataInputStream(source)
        var index = 0

        // Chunk 0 is the key-check marker: verify it before emitting anything.
        var pending: ByteArray? = try {
            readFrame(data, header)
        } catch (e: EOFException) {
            throw BackupException(BackupException.Kind.TRUNCATED, "file truncated", e)
        }
        val keyCheckFrame = pending ?: throw BackupException(BackupException.Kind.TRUNCATED, "file truncated")
        val check = decrypt(key, prefix, index, hb, keyCheckFrame, isFinal = false)
        if (!check.contentEquals(KEY_CHECK)) throw BackupException(BackupException.Kind.WRONG_PASSWORD, "key check mismatch")
        index = 1

        // Keep one frame read ahead so the stream knows which chunk is the final one.
        pending = try {
            readFrame(data, header)
        } catch (e: EOFException) {
            throw BackupException(BackupException.Kind.TRUNCATED, "file truncated", e)
        }
        // Every backup holds at least chunk 0 and a final chunk, possibly empty, that close
        // writes.
        if (pending == null) throw BackupException(BackupException.Kind.TRUNCATED, "final chunk missing")

        val stream = object : InputStream() {
            private var current = ByteArray(0)
            private var pos = 0
            private var finished = false

            private fun fill(): Boolean {
                // The loop skips empty chunks, such as an empty final chunk, so read returns -1
                // rather than 0.
                while (pos >= current.size) {
                    if (finished) return false
                    val frame = pending ?: return false
                    val next: ByteArray?; val isFinal: Boolean
                    try {
                        next = readFrame(data, header); isFinal = next == null
                    } catch (e: EOFException) {
                        throw BackupException(BackupException.Kind.TRUNCATED, "file truncated", e)
                    }
                    // isFinal must match the flag the encoder bound, or authentication fails.
                    current = decrypt(key, prefix, index, hb, frame, isFinal); pos = 0
                    index++
                    pending = next
                    if (isFinal) finished = true
                }
                return true
            }

            // The mask keeps byte 0xFF at 255 so that it cannot be read as -1.
            override fun read(): Int = if (fill()) current[pos++].toInt() and 0xFF else -1

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // Per the InputStream contract, a zero-length read returns 0 even at the end of
                // the stream.
                if (len == 0) return 0
                if (!fill()) return -1
                val n = minOf(len, current.size - pos)
                System.arraycopy(current, pos, b, off, n)
                pos += n
                return n
            }

            override fun close() { source.close() }
        }
        return header to stream
    }

    private fun emit(
        key: ByteArray, prefix: ByteArray, index: Int, hb: ByteArray,
        target: OutputStream, plain: ByteArray, len: Int, isFinal: Boolean,
    ) {
        val c = cipher(Cipher.ENCRYPT_MODE, key, nonce(prefix, index), aad(hb, index, isFinal))
        val ct = c.doFinal(plain, 0, len)
        target.write(ByteBuffer.allocate(4).putInt(ct.size).array())
        target.write(ct)
    }

    /** Reads the next `[len][ciphertext]` frame, or null at clean EOF between chunks. */
    private fun readFrame(data: DataInputStream, header: BackupHeader): ByteArray? {
        val lenBytes = ByteArray(4)
        // No bytes at all means a clean end between chunks. A partial length prefix makes
        // readFully throw EOFException, which callers report as TRUNCATED.
        val first = data.read(lenBytes, 0, 4)
        if (first < 0) return null
        if (first < 4) data.readFully(lenBytes, first, 4 - first)
        val len = ByteBuffer.wrap(lenBytes).int
        // Each frame is the plaintext plus a 16-byte tag. With a 1_048_576 chunk size, lengths
        // from 16 to 1_048_592 are valid.
        if (len !in 16..(header.chunkSize + 16)) throw BackupException(BackupException.Kind.CORRUPT, "invalid chunk length")
        return ByteArray(len).also(data::readFully)
    }

    /**
     * A GCM authentication failure means different things at different chunks: chunk 0 is the
     * key-check marker (a wrong password fails there), and the FINAL chunk failing means the file was
     * cut or tampered with (so it is TRUNCATED). Any other chunk failing is CORRUPT.
     */
    private fun decrypt(
        key: ByteArray, prefix: ByteArray, index: Int, hb: ByteArray, frame: ByteArray, isFinal: Boolean,
    ): ByteArray = try {
        cipher(Cipher.DECRYPT_MODE, key, nonce(prefix, index), aad(hb, index, isFinal)).doFinal(frame)
    } catch (e: GeneralSecurityException) {
        throw BackupException(
            when {
                // Chunk 0 is never final, so a failure there always means a wrong key or a changed
                // header.
                index == 0 -> BackupException.Kind.WRONG_PASSWORD
                isFinal -> BackupException.Kind.TRUNCATED
                else -> BackupException.Kind.CORRUPT
            },
            if (index == 0) "wrong password or modified header" else "chunk $index failed authentication",
            e,
        )
    }
}
