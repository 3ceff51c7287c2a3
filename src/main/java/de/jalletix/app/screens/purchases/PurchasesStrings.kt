package de.jalletix.app.screens.purchases

/** Strings der Purchases-Screens aus [PurchasesStringsSpec]. */
val PurchasesStrings: PurchasesStringsSpec = DePurchasesStrings
