package de.jalletix.app.screens.datevexport

// Wording used by the DATEV export screens.
val datevStrings: DatevStringsSpec = DeDatevStrings
