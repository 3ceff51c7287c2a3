package de.jalletix.domain.tax

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable

/**
 * Reference to a booking entry, with its base and tax amounts in cents.
 */
@Serializable
data class UstvaEntryRef(
    val entryId: String,
    @Serializable(with = LocalDateSerializer::class)
    val bookingDate: LocalDate,
    val description: String,
    val reference: String?,
    val baseCents: Long,
    val taxCents: Long,
)
