package de.jalletix.domain.reporting

/** Bucket sizes of the cash-flow chart. */
enum class ChartGranularity { MONTH, QUARTER, YEAR }
