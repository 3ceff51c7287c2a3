package de.jalletix.domain.accounting

/** Thrown when a role has no active account for the company. */
class AccountResolutionException(
    val role: AccountRole,
    val companyId: String,
) : IllegalStateException("No active account with role $role found for company $companyId")
