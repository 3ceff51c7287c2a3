package de.jalletix.domain.contacts.csv

/**
 * Domain option for supplier import mappings.
 */
data class SupplierImportMappingTemplateOption(
    val id: String,
    val name: String,
    val delimiter: Char,
    val encodingLabel: String,
    val headerToField: Map<String, SupplierImportField>,
)
