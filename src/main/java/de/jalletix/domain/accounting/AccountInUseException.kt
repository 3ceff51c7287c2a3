package de.jalletix.domain.accounting

/** An account with booked postings cannot be deactivated. */
class AccountInUseException(val accountId: String) :
    IllegalStateException("account $accountId has postings and cannot be deactivated")
