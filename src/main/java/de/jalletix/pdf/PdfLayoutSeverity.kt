/*
 * Ranks a layout issue: BLOCKING stops the layout, WARNING only informs.
 */
package de.jalletix.pdf

enum class PdfLayoutSeverity { BLOCKING, WARNING }
