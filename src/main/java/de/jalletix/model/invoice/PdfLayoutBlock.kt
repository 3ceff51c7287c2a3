package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * Adressierbare Dokumentblöcke für den Freiform-PDF-Editor. `ADDRESS`, `BODY`
 * und `HEADER` sind nicht positionierbar.
 */
@Serializable
enum class PdfLayoutBlock {
    LOGO,
    COMPANY_HEADER,
    SENDER_LINE,
    INFO_BLOCK,
    TITLE,
    INTRO_TEXT,
    FOOTER,
    PAGE_NUMBER,
    FOLD_MARKS,
    /**
     * ADDRESS, BODY and HEADER are excluded from placeable by name, so every other entry,
     * including new ones, counts as placeable.
     */
    ADDRESS,
    BODY,
    HEADER,
    ;

    /** Darf im Layout frei platziert werden. */
    val placeable: Boolean get() = this != ADDRESS && this != BODY && this != HEADER

    /** Nicht ausblendbar. */
    val alwaysVisible: Boolean
        get() = this == TITLE || this == INFO_BLOCK || this == FOOTER || !placeable
}
