package de.jalletix.app.screens.tax

/** The German implementation in use. */
internal val taxStrings: TaxStringsSpec = DeTaxStrings
