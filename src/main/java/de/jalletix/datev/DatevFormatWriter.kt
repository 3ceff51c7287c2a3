/*
 * Declares a format writer that turns booking batches and master-data batches into encoded file
 * bytes for one format version.
 */
package de.jalletix.datev

import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevFormatVersion
import de.jalletix.model.datev.DatevMasterBatch

/**
 * Schreibt DATEV-Daten in einem bestimmten Formatstand.
 */
interface DatevFormatWriter {
    val version: DatevFormatVersion
    fun writeBookings(batch: DatevBookingBatch): ByteArray
    fun writeMasterData(batch: DatevMasterBatch): ByteArray
}
