package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Persists [Money] as its plain string ("49.95"), never as a floating-point number.
 * The currency is not stored; deserialized values are EUR.
 */
object MoneySerializer : KSerializer<Money> {

    /**
     * The STRING kind keeps the digits as text, so no format turns them into a float.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Money", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Money) {
        encoder.encodeString(value.toPlainString())
    }

    /**
     * Parses the plain dot form that toPlainString writes, not the German one. The result is
     * rounded to cents and always EUR.
     */
    override fun deserialize(decoder: Decoder): Money =
        Money.of(Decimal.parsePlain(decoder.decodeString()))
}
