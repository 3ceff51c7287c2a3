package de.jalletix.data.driver

/**
 * How a company database file is encrypted.
 */
sealed class CompanyDbEncryption {
    /** The database is encrypted with this raw 256-bit key, given as 64 hex characters. */
    class RawKey(val keyHex: String) : CompanyDbEncryption() {
        init {
            // Mixed case is accepted. Anything but exactly 64 hex digits throws
            // IllegalArgumentException.
            require(keyHex.length == 64 && keyHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                "raw key must be 64 hex characters (256 bit)"
            }
        }

        /**
         * Keeps the key out of logs.
         */
        override fun toString(): String = "RawKey(<redacted>)"
        override fun equals(other: Any?): Boolean = other is RawKey && other.keyHex.equals(keyHex, ignoreCase = true)
        /**
         * Lowercased so that keys equal ignoring case also hash alike.
         */
        override fun hashCode(): Int = keyHex.lowercase().hashCode()
    }

    /** Unencrypted database. */
    data object None : CompanyDbEncryption()
}
