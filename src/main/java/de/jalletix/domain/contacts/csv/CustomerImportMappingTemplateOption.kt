/*
 * Holds a saved import setup: the delimiter, an encoding label and the field assigned to each
 * header.
 */
package de.jalletix.domain.contacts.csv

data class CustomerImportMappingTemplateOption(
    val id: String,
    val name: String,
    val delimiter: Char,
    val encodingLabel: String,
    val headerToField: Map<String, CustomerImportField>,
)
