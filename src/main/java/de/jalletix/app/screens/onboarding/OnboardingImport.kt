package de.jalletix.app.screens.onboarding

/**
 * One optional import source offered during onboarding, with its icon, labels and accepted file
 * extensions. [available] tells whether this import can be used.
 */
enum class OnboardingImport(
    val icon: String,
    val label: String,
    val sub: String,
    val extensions: List<String>,
    val available: Boolean,
) {
    /**
     * Extensions are given without a dot. The first three kinds also accept txt.
     */
    Customers("group", "Kunden", "CSV · Name, Anschrift, USt-IdNr.", listOf("csv", "txt"), true),
    Suppliers("local_shipping", "Lieferanten", "CSV", listOf("csv", "txt"), true),
    Items("inventory_2", "Artikel & Leistungen", "CSV · Preis, Einheit, Steuersatz", listOf("csv", "txt"), true),
    /**
     * This kind and OpeningBalances are declared with available set to false.
     */
    OpenInvoices("request_quote", "Offene Rechnungen", "CSV · für Mahnwesen & OP-Liste", listOf("csv"), false),
    OpeningBalances("account_balance", "Eröffnungssalden", "Kontensalden zum Geschäftsjahresbeginn", listOf("csv"), false),
    /**
     * This covers CSV, XML for CAMT.053, and sta, mt940 or txt for MT940.
     */
    BankTransactions("sync_alt", "Bankumsätze", "CSV, CAMT.053 oder MT940", listOf("csv", "xml", "sta", "mt940", "txt"), true),
}
