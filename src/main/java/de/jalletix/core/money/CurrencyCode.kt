package de.jalletix.core.money

/**
 * An ISO-4217 currency code together with its display symbol. Only [EUR] exists.
 */
enum class CurrencyCode(val isoCode: String, val symbol: String) {
    /**
     * isoCode is the serialized form; CurrencyCodeSerializer looks entries up by it.
     */
    EUR("EUR", "€"),
}
