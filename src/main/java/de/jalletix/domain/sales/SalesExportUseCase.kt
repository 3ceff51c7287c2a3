package de.jalletix.domain.sales

import de.jalletix.data.Company
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Artifact format tags. */
const val TAG_PDF: String = "PDF"
/**
 * Tags are mixed-case and do not equal the SalesExportFormat names.
 */
const val TAG_XRECHNUNG: String = "XRechnung"
const val TAG_ZUGFERD: String = "ZUGFeRD"

/** How many line rows the layout sample carries. */
const val LAYOUT_SAMPLE_LINES: Int = 32

/**
 * The management line for a seller block, derived from the legal form: directors of a
 * GmbH/UG/AG/SE are "Geschäftsführung", partners of a partnership "Vertreten durch",
 * anyone else "Inhaber" — `null` when no owner is set.
 */
fun sellerManagementLine(company: Company): String? {
    val form = company.legal_form.orEmpty()
    // A blank owner yields null even when a legal form is set.
    val owner = (company.owner_contact_person ?: "").takeIf { it.isNotBlank() } ?: return null
    return when {
        // Corporate forms are tested first, so a form matching both patterns, such as "GmbH & Co.
        // KG", gets "Geschäftsführung".
        Regex("GmbH|UG|AG\\b|SE\\b").containsMatchIn(form) -> "Geschäftsführung: $owner"
        Regex("GbR|OHG|KG|PartG").containsMatchIn(form) -> "Vertreten durch: $owner"
        else -> "Inhaber: $owner"
    }
}

/** Is this legal form a registered company whose letters must disclose the register? */
fun registerRequiredOnLetters(legalForm: String?): Boolean =
    Regex(
        "GmbH|\\bUG\\b|\\bAG\\b|\\bSE\\b|\\bOHG\\b|\\bKG\\b|\\bPartG|e\\.\\s?K\\.|e\\.\\s?Kfm|eingetragene[rn]? Kau",
        RegexOption.IGNORE_CASE,
    ).containsMatchIn(legalForm.orEmpty())
