/*
 * Gathers the demo contributors of each module into one list; their place in that list does not
 * decide when they seed, because DemoSeeder sorts by order first.
 */
package de.jalletix.domain.demo

import de.jalletix.domain.accounting.demo.AccountingDemoData
import de.jalletix.domain.banking.demo.BankingDemoData
import de.jalletix.domain.catalog.demo.CatalogDemoContributor
import de.jalletix.domain.contacts.demo.ContactsDemoContributor
import de.jalletix.domain.documents.demo.DocumentsDemoData
import de.jalletix.domain.purchases.demo.PurchasesDemoData
import de.jalletix.domain.sales.demo.SalesDemoData

/** Registry of all demo contributors; the seeder runs them sorted by [DemoContributor.order]. */
object DemoContributors {
    /**
     * Each call builds new instances; sortedBy is stable, so contributors with the same order keep
     * this listed sequence.
     */
    fun all(): List<DemoContributor> = listOf(
        ContactsDemoContributor(),
        CatalogDemoContributor(),
        SalesDemoData(),
        PurchasesDemoData(),
        DocumentsDemoData(),
        AccountingDemoData(),
        BankingDemoData(),
    )
}
