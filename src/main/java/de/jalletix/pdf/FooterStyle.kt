package de.jalletix.pdf

/** How the footer band and its separator are drawn. */
enum class FooterStyle {
    /** Hairline above the footer; no fill. */
    RULE,
    /** Tinted band across the footer; no rule. */
    TINT,
    /** Accent-coloured strip above the footer. */
    ACCENT_RULE,
    /** No rule, no fill. */
    PLAIN,
}
