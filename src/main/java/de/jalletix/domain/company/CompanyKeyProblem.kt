package de.jalletix.domain.company

/** Why a per-company database key could not be obtained. */
enum class CompanyKeyProblem {
    /**
     * No key is stored for the company, e.g. the `SecretStore` entry is missing or was created
     * under a different service name.
     */
    NOT_FOUND,
    /**
     * The OS credential store refused to hand out the key.
     */
    ACCESS_DENIED,
}
