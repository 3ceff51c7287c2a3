package de.jalletix.domain.catalog

/**
 * Differs from the "CATALOG_ITEM" entity type that archiving writes to the audit log.
 */
private const val IMPORT_ENTITY_TYPE = "ITEM"
