package de.jalletix.domain.reporting

/** Das Dateiformat eines Berichts und seine Dateiendung. */
enum class ReportFileFormat(val extension: String) {
    /**
     * Extension without a leading dot; fileName inserts the dot.
     */
    PDF("pdf"),
    CSV("csv"),
}
