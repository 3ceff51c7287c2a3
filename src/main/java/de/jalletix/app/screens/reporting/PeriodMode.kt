package de.jalletix.app.screens.reporting

/** Which period picker is showing. */
enum class PeriodMode { YTD, MONTH, QUARTER, YEAR, CUSTOM }
