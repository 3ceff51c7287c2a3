package de.jalletix.app.screens.sales

/** Foreground tone for table cells. */
internal enum class SalesCellTone { Ink, Gray, Red }
