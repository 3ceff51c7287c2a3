package de.jalletix.app.screens.reporting

/** A one-shot message under the report. */
data class ReportsNotice(val text: String, val detail: String? = null, val isError: Boolean = false)
