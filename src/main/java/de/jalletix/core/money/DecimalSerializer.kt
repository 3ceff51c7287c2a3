package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [Decimal] as its plain canonical **string** (e.g. `"1250.00"`).
 *
 * The string is in the plain/invariant form ([Decimal.toPlainString]) and is
 * parsed back with [Decimal.parsePlain] using `.` as the separator, so
 * serialization is locale-independent.
 */
object DecimalSerializer : KSerializer<Decimal> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Decimal", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Decimal) =
        encoder.encodeString(value.toPlainString())

    /**
     * parsePlain strips trailing zeros, so "1250.00" comes back as 1250 at scale 0: equal by
     * value, but toPlainString then gives "1250".
     */
    override fun deserialize(decoder: Decoder): Decimal =
        Decimal.parsePlain(decoder.decodeString())
}
