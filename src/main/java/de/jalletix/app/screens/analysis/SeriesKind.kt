package de.jalletix.app.screens.analysis

/** How a series is drawn on the canvas. */
enum class SeriesKind { BAR, LINE, DASHED_LINE, AREA }
