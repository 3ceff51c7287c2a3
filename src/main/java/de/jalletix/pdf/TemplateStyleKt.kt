/*
 * Maps a tenant's PdfBranding to the fixed TemplateStyle of its chosen template, and decides the
 * accent colour along the way. styleFor first derives a custom accent from the branding. It then
 * picks one hard-coded TemplateStyle per template. Fonts, layout styles and sizes come only from
 * the template, and branding can change only the accent. Arguments left out of a branch keep the
 * TemplateStyle defaults: title 15, body 9.5, row padding 9, and the boolean flags false.
 */
@file:JvmName("TemplateStyleKt")

package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.graphics.color.PDColor

// The branding's accent if set, else the template's default colour.
private fun accentOr(custom: PDColor?, hex: String) = custom ?: parseHexColor(hex)

/**
 * Pure mapping [PdfBranding] → [TemplateStyle]. Each template's design is fixed
 * here; the accent colour is overridden by branding.
 */
fun styleFor(branding: PdfBranding): TemplateStyle {
    // Treat the neutral #141414 as "no accent chosen", so the template default applies.
    val custom = branding.accentColor?.takeIf { !it.equals("#141414", true) }?.let(::parseHexColor)
    // The when is an expression with no else branch, so adding a template constant fails to
    // compile until it gets a branch here.
    return when (branding.template) {
        // KLASSISCH takes the custom accent as is, so its accent is null when accentColor is null
        // or the neutral #141414. Only bodySize differs from the defaults.
        PdfTemplate.KLASSISCH -> TemplateStyle(
            bodyFamily = FontFamily.SERIF, headFamily = FontFamily.SERIF,
            accent = custom,
            letterhead = LetterheadStyle.LOGO_RIGHT,
            table = TableStyle.LINES,
            totals = TotalsStyle.DOUBLE_UNDERLINE,
            info = InfoBlockStyle.TWO_COLUMN,
            footer = FooterStyle.RULE,
            titleSize = 15f, bodySize = 10f,
        )
        // ELEGANT pairs a GEIST body with SERIF headings. Its title is drawn in the accent, which
        // is never null here because accentOr falls back to the default.
        PdfTemplate.ELEGANT -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.SERIF,
            accent = accentOr(custom, "#8A6D3B"),
            letterhead = LetterheadStyle.CENTERED,
            table = TableStyle.LINES,
            totals = TotalsStyle.PLAIN,
            info = InfoBlockStyle.STACKED,
            footer = FooterStyle.ACCENT_RULE,
            titleSize = 15f, titleUppercase = true, titleLetterSpacing = 2.2f, titleInAccent = true,
            rowPadding = 11f,
        )
        // For example, accentColor "#141414" is discarded above, so MODERN gets its default accent
        // instead. Only titleSize is overridden; bodySize 9.5 and rowPadding 9 come from the
        // defaults.
        PdfTemplate.MODERN -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.GEIST,
            accent = accentOr(custom, "#3B4BD8"),
            letterhead = LetterheadStyle.LOGO_LEFT,
            table = TableStyle.TINT_HEADER,
            totals = TotalsStyle.BOX,
            info = InfoBlockStyle.TWO_COLUMN,
            footer = FooterStyle.ACCENT_RULE,
            titleSize = 17f,
        )
        // MINIMAL is one of three templates, with KLASSISCH and KOMPAKT, whose accent can be null.
        PdfTemplate.MINIMAL -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.GEIST,
            accent = custom, // nearly colourless — neutral ink unless the tenant overrides
            letterhead = LetterheadStyle.QUIET,
            table = TableStyle.OPEN,
            totals = TotalsStyle.PLAIN,
            info = InfoBlockStyle.STACKED,
            footer = FooterStyle.PLAIN,
            titleSize = 14f, rowPadding = 10f, bodySize = 9f,
        )
        // BUSINESS uses a solid header and an accent bar, both with an accent that the fallback
        // makes always present. Its title is uppercase with 0.6 spacing.
        PdfTemplate.BUSINESS -> TemplateStyle(
            bodyFamily = FontFamily.BARLOW, headFamily = FontFamily.BARLOW,
            accent = accentOr(custom, "#1F3A5F"),
            letterhead = LetterheadStyle.LOGO_RIGHT,
            table = TableStyle.SOLID_HEADER,
            totals = TotalsStyle.ACCENT_BAR,
            info = InfoBlockStyle.TWO_COLUMN,
            footer = FooterStyle.TINT,
            titleSize = 17f, titleUppercase = true, titleLetterSpacing = 0.6f, bodySize = 10f,
        )
        // HANDWERK is the only template with the BAND letterhead and the ZEBRA table.
        PdfTemplate.HANDWERK -> TemplateStyle(
            bodyFamily = FontFamily.BARLOW, headFamily = FontFamily.BARLOW,
            accent = accentOr(custom, "#B3261E"),
            letterhead = LetterheadStyle.BAND,
            table = TableStyle.ZEBRA,
            totals = TotalsStyle.BOX,
            info = InfoBlockStyle.BOXED,
            footer = FooterStyle.TINT,
            titleSize = 17f, bodySize = 10f, rowPadding = 10f,
        )
        // TECHNIK sets bodySize 9.5 explicitly, the same as the default. It shares the GRID table
        // with KOMPAKT.
        PdfTemplate.TECHNIK -> TemplateStyle(
            bodyFamily = FontFamily.BARLOW, headFamily = FontFamily.BARLOW,
            accent = accentOr(custom, "#0F766E"),
            letterhead = LetterheadStyle.LOGO_LEFT,
            table = TableStyle.GRID,
            totals = TotalsStyle.BOX,
            info = InfoBlockStyle.BOXED,
            footer = FooterStyle.ACCENT_RULE,
            titleSize = 16f, bodySize = 9.5f,
        )
        // KOMPAKT has the smallest sizes of all templates: title 13, body 8.5, row padding 6.
        PdfTemplate.KOMPAKT -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.GEIST,
            accent = custom, // monochrome — whatever the tenant sets, nothing by default
            letterhead = LetterheadStyle.LOGO_LEFT,
            table = TableStyle.GRID,
            totals = TotalsStyle.PLAIN,
            info = InfoBlockStyle.BOXED,
            footer = FooterStyle.RULE,
            titleSize = 13f, bodySize = 8.5f, rowPadding = 6f,
        )
        // KREATIV is the only template with the edge strip, and it has the largest title, 26,
        // drawn in the accent.
        PdfTemplate.KREATIV -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.GEIST,
            accent = accentOr(custom, "#6D28D9"),
            letterhead = LetterheadStyle.LOGO_LEFT,
            table = TableStyle.OPEN,
            totals = TotalsStyle.ACCENT_BAR,
            info = InfoBlockStyle.STACKED,
            footer = FooterStyle.PLAIN,
            titleSize = 26f, titleInAccent = true,
            edgeStrip = true, rowPadding = 11f,
        )
        // KANZLEI states titleSize 15, which equals the default, and draws its title in an accent
        // that falls back to its own default.
        PdfTemplate.KANZLEI -> TemplateStyle(
            bodyFamily = FontFamily.GEIST, headFamily = FontFamily.SERIF,
            accent = accentOr(custom, "#1E4D3A"),
            letterhead = LetterheadStyle.CENTERED,
            table = TableStyle.LINES,
            totals = TotalsStyle.DOUBLE_UNDERLINE,
            info = InfoBlockStyle.STACKED,
            footer = FooterStyle.RULE,
            titleSize = 15f, titleInAccent = true,
        )
    }
}
