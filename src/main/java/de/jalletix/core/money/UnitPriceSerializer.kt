/*
 * Writes a UnitPrice as its toPlainString text. Reading it back goes through Decimal.parsePlain
 * and UnitPrice.of, so decoded values are rounded to SCALE again.
 */
package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UnitPriceSerializer : KSerializer<UnitPrice> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UnitPrice", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: UnitPrice) {
        encoder.encodeString(value.toPlainString())
    }

    /**
     * Uses parsePlain rather than parseGerman, so it reads the format that serialize writes.
     */
    override fun deserialize(decoder: Decoder): UnitPrice = UnitPrice.of(Decimal.parsePlain(decoder.decodeString()))
}
