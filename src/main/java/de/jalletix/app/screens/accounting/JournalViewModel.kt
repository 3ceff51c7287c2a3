package de.jalletix.app.screens.accounting

import de.jalletix.data.Customer

/**
 * Blank company name falls back to first plus last name, then customer number.
 */
fun customerDisplayName(c: Customer): String =
    c.company_name?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(c.first_name, c.last_name).joinToString(" ").ifBlank { c.customer_number }
