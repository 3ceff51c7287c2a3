/*
 * How a document entered the archive; persisted as its name string.
 */
package de.jalletix.domain.documents

enum class DocumentSource {
    DRAG_DROP,
    FILE_PICKER,
    FOLDER_IMPORT,
    SCAN,
    GENERATED,
    IMPORT,
}
