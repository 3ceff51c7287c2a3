package de.jalletix.domain.company

/**
 * A per-company database key could not be obtained, so the company database could not be opened.
 * Carries a structured reason and *no key material*.
 */
class CompanyKeyUnavailableException(
    val companyName: String,
    val reason: CompanyKeyProblem,
    val workspaceId: String = "",
    cause: Throwable? = null,
) : RuntimeException(
    when (reason) {
        /**
         * The when covers every CompanyKeyProblem, so a new reason needs its own message here.
         */
        CompanyKeyProblem.NOT_FOUND -> "No encryption key found for company '$companyName' " +
            "($workspaceId) - the SecretStore entry is missing or was created under a different service name"
        CompanyKeyProblem.ACCESS_DENIED -> "The OS credential store refused to hand out the encryption " +
            "key of company '$companyName' ($workspaceId)"
    },
    cause,
)
