package de.jalletix.app.screens.purchases

/**
 * Minimal buyer company information: name and city.
 */
data class BuyerCompanyInfo(
    val name: String,
    val city: String,
)
