package de.jalletix.pdf

/** Result of inspecting a letterpaper: its format, page count and any warnings found. */
data class LetterpaperInspection(
    val kind: PdfBackgroundKind,
    val pageCount: Int,
    val warnings: List<String>,
)
