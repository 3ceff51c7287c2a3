package de.jalletix.domain.licensing

import de.jalletix.core.hashing.Sha256

/** Hex SHA-256 of the UTF-8 text. */
internal fun sha256(text: String): String = Sha256.hashHex(text)
