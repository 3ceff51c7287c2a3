/*
 * Holds one attachment in memory, with value equality over name, MIME type and byte content.
 */
package de.jalletix.domain.mail

/** Ein im Speicher gehaltener Dateianhang für eine E-Mail. */
class MailAttachment(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String,
) {
    /**
     * contentEquals compares the bytes themselves, so two separately loaded identical files count
     * as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is MailAttachment &&
            fileName == other.fileName &&
            mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = 31 * (31 * fileName.hashCode() + mimeType.hashCode()) + bytes.contentHashCode()

    override fun toString(): String = "MailAttachment($fileName, $mimeType, ${bytes.size} Bytes)"
}
