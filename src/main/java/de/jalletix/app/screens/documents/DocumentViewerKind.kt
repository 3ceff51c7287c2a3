/*
 * Enumerates four document viewer kinds, including UNSUPPORTED.
 */
package de.jalletix.app.screens.documents

enum class DocumentViewerKind { PDF, IMAGE, EINVOICE_XML, UNSUPPORTED }
