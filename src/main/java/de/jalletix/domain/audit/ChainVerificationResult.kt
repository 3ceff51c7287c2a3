package de.jalletix.domain.audit

/** Outcome of [AuditLog.verifyChain]: intact, or broken at the first inconsistent sequence. */
sealed class ChainVerificationResult {
    data object Valid : ChainVerificationResult()

    data class Broken(val atSequence: Long, val reason: String) : ChainVerificationResult()
}
