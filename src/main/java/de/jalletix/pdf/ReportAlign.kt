package de.jalletix.pdf

/** Spaltenausrichtung. */
enum class ReportAlign { LEFT, RIGHT }
