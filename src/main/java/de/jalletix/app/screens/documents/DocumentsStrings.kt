/*
 * Binds the screens' shared string set to the DeDocumentsStrings implementation.
 */
package de.jalletix.app.screens.documents

val DocumentsStrings: DocumentsStringsSpec = DeDocumentsStrings
