package de.jalletix.pdf

/** A background given as raw bytes together with their format. */
class PdfBackground(val bytes: ByteArray, val kind: PdfBackgroundKind)
