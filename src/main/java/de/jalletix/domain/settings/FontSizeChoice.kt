package de.jalletix.domain.settings

/**
 * Schriftgröße der Bildschirm-Oberfläche; [scale] ist der zugehörige
 * Skalierungsfaktor.
 */
enum class FontSizeChoice(val scale: Float) {
    /**
     * Multipliers relative to STANDARD (1.0): SMALL shrinks sizes 8%, LARGE enlarges them 12%.
     */
    SMALL(0.92f),
    STANDARD(1.0f),
    LARGE(1.12f),
}
