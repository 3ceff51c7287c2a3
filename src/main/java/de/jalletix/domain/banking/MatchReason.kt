package de.jalletix.domain.banking

/** Eine Begründung ("warum wird das vorgeschlagen") – rein informativ. */
data class MatchReason(val code: String, val label: String)
