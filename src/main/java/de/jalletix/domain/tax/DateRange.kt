/*
 * Holds an inclusive date span, serialized as ISO-8601 strings, whose constructor rejects a start
 * after the end.
 */
package de.jalletix.domain.tax

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable

/** Geschlossener Datumsbereich; beide Grenzen gehören dazu. */
@Serializable
data class DateRange(
    @Serializable(with = LocalDateSerializer::class)
    val from: LocalDate,
    @Serializable(with = LocalDateSerializer::class)
    val to: LocalDate,
) {
    init {
        require(from <= to) { "DateRange from ($from) must not be after to ($to)" }
    }

    /**
     * Both ends are included, so equal bounds cover exactly one day.
     */
    fun contains(date: LocalDate): Boolean = date >= from && date <= to
}
