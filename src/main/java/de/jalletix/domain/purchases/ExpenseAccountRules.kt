package de.jalletix.domain.purchases

import de.jalletix.data.Account
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.company.CompanySettingsRepository

/**
 * Kontenregeln fuer die Ausgabenbuchung.
 *
 * Automatikkonten mit eigener Steuerlogik (z. B. innergemeinschaftlicher Erwerb) duerfen nicht
 * ueber eine normale Ausgabe gebucht werden, solange sie keine Rolle tragen.
 */
object ExpenseAccountRules {

  /** Kontonummern der Automatikkonten aus dem Kontenrahmen der Firma. */
  private fun automaticNumbers(db: JalleTixDatabase, companyId: String): Set<String> {
    val firma = CompanySettingsRepository.getCompany(db, companyId)
    // The set depends on the company's chart of accounts, so one number can be automatic for one
    // company and not for another.
    return ChartOfAccountsSeeder.automaticTaxCodes(firma.chart_of_accounts).keys
  }

  /**
   * A role exempts an account even if its number is automatic, so only role-less automatic
   * accounts are refused. The company settings are read again on every call.
   */
  fun hasOwnTaxLogic(db: JalleTixDatabase, companyId: String, account: Account): Boolean =
    account.role == null && account.number in automaticNumbers(db, companyId)

  /**
   * Die Konten, die in der Ausgabenmaske waehlbar sein duerfen: Aufwand, aber ohne
   * Automatikkonten. Konten mit Rolle bleiben immer erlaubt.
   */
  fun selectable(db: JalleTixDatabase, companyId: String, accounts: List<Account>): List<Account> {
    val automatic = automaticNumbers(db, companyId)
    // Uses the same role exemption as hasOwnTaxLogic, so every account offered here also passes
    // the check in resolveTarget.
    return accounts.filter { it.account_type == "EXPENSE" && (it.role != null || it.number !in automatic) }
  }

  /** Ablehnung als [PurchaseRuleException] — erklaert, warum, und nennt den Ausweg. */
  fun refusal(account: Account): PurchaseRuleException =
    PurchaseRuleException(
      "Konto nicht geeignet.",
      "Das Konto ${account.number} ${account.name} ist ein Automatikkonto mit eigener Steuerlogik " +
        "(z. B. innergemeinschaftlicher Erwerb) und kann nicht für eine normale Ausgabe verwendet werden.",
      "Ein anderes Aufwandskonto wählen oder die Buchung manuell im Journal erfassen.",
    )
}
