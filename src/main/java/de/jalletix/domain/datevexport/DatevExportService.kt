package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevBooking

/** The bookings of the prepared package's booking batch. */
val DatevPrepared.bookings: List<DatevBooking> get() = bookingBatch.bookings
