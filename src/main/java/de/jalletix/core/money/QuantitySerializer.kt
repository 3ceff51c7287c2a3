/*
 * Converts Quantity to and from a plain decimal string for kotlinx.serialization, writing
 * toPlainString on the way out and parsing with Decimal.parsePlain on the way in.
 */
package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Persists [Quantity] as its plain decimal string (e.g. "2.5"), never as a number.
 */
object QuantitySerializer : KSerializer<Quantity> {

    /**
     * The STRING kind makes formats emit a quoted text value rather than a number.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Quantity", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Quantity) {
        encoder.encodeString(value.toPlainString())
    }

    /**
     * Parsing passes through Quantity.of, so stored text with more than MAX_SCALE fraction digits
     * is rounded to four digits.
     */
    override fun deserialize(decoder: Decoder): Quantity =
        Quantity.of(Decimal.parsePlain(decoder.decodeString()))
}
