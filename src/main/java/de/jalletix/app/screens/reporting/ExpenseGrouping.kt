package de.jalletix.app.screens.reporting

/** The ways the expense report can group its entries. */
enum class ExpenseGrouping { CATEGORY, SUPPLIER, ACCOUNT, MONTH }
