/*
 * Pairs one DatevHeader of export metadata with a list of master records.
 */
package de.jalletix.model.datev

data class DatevMasterBatch(
    val header: DatevHeader,
    val records: List<DatevMasterRecord>,
)
