package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/** Metadata of one CB group. */
data class CbGroupInfo(
    val rootId: String,
    val side: CbSide,
    val number: String?,
    val party: String?,
    val docType: String?,
    val fullyRecognisedFrom: LocalDate?,
    val recurring: Boolean,
    val dueDate: LocalDate?,
)
