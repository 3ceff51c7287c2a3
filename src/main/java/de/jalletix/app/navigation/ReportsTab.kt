/*
 * Names the six report tabs, each mapped to a localized breadcrumb label.
 */
package de.jalletix.app.navigation

enum class ReportsTab { Eur, Revenue, Expenses, Profit, Cashflow, Customers }
