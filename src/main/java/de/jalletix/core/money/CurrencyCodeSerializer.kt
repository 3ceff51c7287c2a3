/*
 * Encodes a currency as its bare ISO code string and decodes by finding the enum entry whose
 * isoCode equals the string, so round-tripping depends only on isoCode.
 */
package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CurrencyCodeSerializer : KSerializer<CurrencyCode> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("CurrencyCode", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CurrencyCode) =
        encoder.encodeString(value.isoCode)

    override fun deserialize(decoder: Decoder): CurrencyCode {
        val code = decoder.decodeString()
        // Comparison is exact and case-sensitive; with only EUR defined, "eur" or "USD" makes
        // first throw NoSuchElementException.
        return CurrencyCode.entries.first { it.isoCode == code }
    }
}
