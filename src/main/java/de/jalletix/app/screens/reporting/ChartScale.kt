package de.jalletix.app.screens.reporting

/**
 * Y-Achsen-Normalisierung der Balkengrafiken.
 */
internal object ChartScale {
    /**
     * Glatter Achsenmaximalwert: das Vierfache der kleinsten 1-2-5-Stufe, die den Maximalwert
     * (mindestens 4 €) erreicht. Leere Grafiken bleiben bei 1.000 €; Werte jenseits der
     * Stufentabelle erhalten ihren exakten Maximalwert.
     */
    fun niceMax(maxCents: Long): Long {
        if (maxCents <= 0L) return 100_000L
        // Small maxima are raised so the axis never ends below 400 cents.
        val floor = maxOf(maxCents, 400L)
        var magnitude = 1L
        while (magnitude <= 10_000_000_000L) {
            for (mantissa in longArrayOf(1L, 2L, 5L)) {
                val step = mantissa * magnitude
                // The axis spans four equal steps; e.g. 370,000 cents yields 400,000 (step
                // 100,000).
                if (step * 4 >= floor) return step * 4
            }
            magnitude *= 10
        }
        return floor
    }

    /**
     * Achsenbeschriftung in ganzen Euro: "0", "750 €", "2,5 T€".
     * Rein ganzzahlige Arithmetik.
     */
    fun label(cents: Long): String {
        if (cents == 0L) return "0"
        val euros = cents / 100L
        if (euros < 1000L) return "$euros \u20AC"
        val thousands = euros / 1000L
        // Hundreds are truncated, not rounded: 2,599 € shows as "2,5 T€".
        val hundreds = (euros % 1000L) / 100L
        return if (euros % 1000L == 0L) "$thousands T\u20AC"
        else "$thousands,$hundreds T\u20AC"
    }
}
