package de.jalletix.app.navigation

/** Which contact type a customer/supplier import targets. */
enum class ContactImportEntity { Customer, Supplier }
