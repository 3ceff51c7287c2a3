package de.jalletix.app.screens.reporting

/** The reporting texts in use; currently the German set. */
val reportingStrings: ReportingStringsSpec = DeReportingStrings
