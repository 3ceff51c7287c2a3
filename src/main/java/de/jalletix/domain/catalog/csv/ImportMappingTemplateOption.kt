package de.jalletix.domain.catalog.csv

/** A saved catalog import mapping: delimiter, encoding and header-to-field assignments. */
data class ImportMappingTemplateOption(
    val id: String,
    val name: String,
    val delimiter: Char,
    val encoding: String,
    val headerToField: Map<String, ItemImportField>,
)
