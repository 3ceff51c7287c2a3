package de.jalletix.domain.accounting

import de.jalletix.model.invoice.VatCategoryCode

/**
 * Thrown when a line's VAT [category] cannot be handled without an explicit
 * tax code and none was supplied.
 */
class TaxCodeRequiredException(category: VatCategoryCode) :
    IllegalArgumentException(
        "VAT category $category needs an explicit tax code (TaxLine.taxCode)",
    )
