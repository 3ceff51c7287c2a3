package de.jalletix.domain.sales

/** The three export formats. */
enum class SalesExportFormat { PDF, XRECHNUNG, ZUGFERD }
