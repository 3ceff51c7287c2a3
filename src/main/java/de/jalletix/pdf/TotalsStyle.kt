package de.jalletix.pdf

/** How a template sets off the totals block. */
enum class TotalsStyle { PLAIN, DOUBLE_UNDERLINE, BOX, ACCENT_BAR }
