package de.jalletix.model.invoice

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/** Leistungszeitraum. */
@Serializable
data class ServicePeriod(
    @Serializable(with = LocalDateIso8601Serializer::class) val from: LocalDate,
    @Serializable(with = LocalDateIso8601Serializer::class) val to: LocalDate,
)
