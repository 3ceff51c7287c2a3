/*
 * Groups a list of bookings under one shared header as immutable data.
 */
package de.jalletix.model.datev

data class DatevBookingBatch(
    val header: DatevHeader,
    val bookings: List<DatevBooking>,
)
