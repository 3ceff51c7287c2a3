package de.jalletix.domain.banking

/** One account-picker option: the account's id plus enough text for the dropdown. */
data class LedgerAccountOption(val id: String, val number: String, val name: String)
