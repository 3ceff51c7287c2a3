package de.jalletix.domain.audit

/**
 * The fixed set of audited operations. The constant's name is what is stored and hashed as an
 * audit event's `operation`.
 */
enum class AuditOperation {
    /**
     * Only the name is stored, never the ordinal, so adding or reordering constants leaves the
     * hashes of existing events untouched.
     */
    CREATE_COMPANY,
    FINALIZE_INVOICE,
    CANCEL_INVOICE,
    CREATE_CORRECTION,
    CHANGE_COMPANY_TAX_SETTINGS,
    FINALIZE_BOOKING,
    REVERSE_BOOKING,
    IMPORT_BANK_TRANSACTIONS,
    MATCH_TRANSACTION,
    UNMATCH_TRANSACTION,
    DELETE_DRAFT,
    RESTORE_BACKUP,
    DATEV_EXPORT,
    TAX_REPORT_GENERATION,
    CREATE_CUSTOMER,
    UPDATE_CUSTOMER,
    ARCHIVE_CUSTOMER,
    RESTORE_CUSTOMER,
    MERGE_CUSTOMER,
    CREATE_SUPPLIER,
    UPDATE_SUPPLIER,
    ARCHIVE_SUPPLIER,
    RESTORE_SUPPLIER,
    MERGE_SUPPLIER,
    CREATE_CATALOG_ITEM,
    UPDATE_CATALOG_ITEM,
    ARCHIVE_CATALOG_ITEM,
    RESTORE_CATALOG_ITEM,
    CREATE_UNIT,
    UPDATE_UNIT,
    ARCHIVE_UNIT,
    IMPORT_CONTACTS,
    IMPORT_CATALOG_ITEMS,
    CREATE_BANK_ACCOUNT,
    UPDATE_BANK_ACCOUNT,
    IGNORE_BANK_TRANSACTION,
    UNDO_BANK_IMPORT,
    SET_NUMBER_SEQUENCE_START,
    EXPORT_COMPANY_DATA,
    SEND_EMAIL,
}
