/*
 * Lists the three tabs of the accounting section, in declaration order.
 */
package de.jalletix.app.navigation

enum class AccountingTab { Journal, Accounts, OpenItems }
