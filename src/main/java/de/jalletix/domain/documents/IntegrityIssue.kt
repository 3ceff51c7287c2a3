/*
 * One document that failed the integrity check, with a readable problem.
 */
package de.jalletix.domain.documents

data class IntegrityIssue(
    val documentId: String,
    val originalFilename: String,
    val problem: String,
)
