package de.jalletix.domain.accounting

/** Output VAT ([UST]), input VAT ([VST]), or a no-VAT code. */
enum class TaxCodeKind { UST, VST, NONE }
