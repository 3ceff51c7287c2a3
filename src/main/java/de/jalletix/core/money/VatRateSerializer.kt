/*
 * Encodes a VatRate as its percent from toPlainString, without the "%" that toString adds.
 * Decoding goes through Decimal.parsePlain and VatRate.of, which rounds again.
 */
package de.jalletix.core.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object VatRateSerializer : KSerializer<VatRate> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VatRate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: VatRate) {
        encoder.encodeString(value.toPlainString())
    }

    /**
     * Expects the percent form, so 19 stays 19 rather than becoming 0.19.
     */
    override fun deserialize(decoder: Decoder): VatRate = VatRate.of(Decimal.parsePlain(decoder.decodeString()))
}
