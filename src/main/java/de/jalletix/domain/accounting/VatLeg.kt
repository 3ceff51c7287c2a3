package de.jalletix.domain.accounting

/**
 * The two lines a taxed amount produces: BASE is the net amount on the revenue or expense side,
 * TAX the VAT amount on the tax account. A tax code names an account role for each leg.
 */
enum class VatLeg { BASE, TAX }
