/*
 * Tells which format a background's bytes hold: a PDF or an image.
 */
package de.jalletix.pdf

enum class PdfBackgroundKind {
    PDF,
    IMAGE,
}
