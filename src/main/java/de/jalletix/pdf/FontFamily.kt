package de.jalletix.pdf

/**
 * The PDF typefaces to pick from. Each maps to a (regular, medium, bold) resource
 * triple. [SERIF] reuses its regular face for medium.
 */
enum class FontFamily(val regular: String, val medium: String, val bold: String) {
    /**
     * Geist and Barlow fill the bold slot with SemiBold files; SERIF uses Bold.
     */
    GEIST("Geist-Regular.ttf", "Geist-Medium.ttf", "Geist-SemiBold.ttf"),
    BARLOW("Barlow-Regular.ttf", "Barlow-Medium.ttf", "Barlow-SemiBold.ttf"),
    SERIF("PTSerif-Regular.ttf", "PTSerif-Regular.ttf", "PTSerif-Bold.ttf"),
}
