/*
 * Holds one timestamped free-text note written for a customer of a company.
 */
package de.jalletix.domain.contacts

import kotlin.time.Instant

data class CustomerNote(
    val id: String,
    val companyId: String,
    val customerId: String,
    val body: String,
    val createdAt: Instant,
)
