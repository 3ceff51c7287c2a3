package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.graphics.color.PDColor

/**
 * The resolved look of a template — every axis the renderer reads. One style per
 * [PdfTemplate], derived purely from [PdfBranding] by [styleFor].
 */
data class TemplateStyle(
    val bodyFamily: FontFamily,
    val headFamily: FontFamily,
    /** Resolved accent (branding override, else the template's default); null when there is none. */
    val accent: PDColor?,

    val letterhead: LetterheadStyle,
    val table: TableStyle,
    val totals: TotalsStyle,
    val info: InfoBlockStyle,
    val footer: FooterStyle,

    /** "RECHNUNG" title size. */
    val titleSize: Float = 15f,
    val titleUppercase: Boolean = false,
    val titleLetterSpacing: Float = 0f,
    val titleInAccent: Boolean = false,

    val bodySize: Float = 9.5f,
    val rowPadding: Float = 9f,

    /** Accent strip along the left page edge. */
    val edgeStrip: Boolean = false,

    /** Numeric columns in the mono face. */
    val monoNumbers: Boolean = false,
)
