/*
 * Renders a scaled-down invoice page in Compose: a grey rounded frame around a white page with a
 * fixed size and a shadow. The page stacks a seller header, the recipient block, the title with
 * its number, a date row, the line table, an optional totals block and a footer. A weighted spacer
 * pushes the footer to the bottom of the page. All helpers take one small base text style and copy
 * it for emphasis, so changing it rescales the whole page. showPrices switches the table's right
 * column between amounts and quantities and decides whether totals appear.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.titleWord
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Lokale Seite-Tokens der Beleg-Komposition.
private val PageInk = Color(0xFF141414)
private val PageText = Color(0xFF3A3A37)
private val PageMuted = Color(0xFF6A6A66)
/**
 * Used for the thin separators under each table row and above the footer.
 */
private val PageRule = Color(0xFFEDEDEA)

/**
 * Miniatur-Vorschau des [InvoiceDocument] als verkleinerte Belegseite.
 *
 * `isDraft` zeichnet ein schräges „ENTWURF"-Wasserzeichen über die Seite.
 */
@Composable
fun SalesInvoiceMiniature(
    doc: InvoiceDocument,
    docType: NumberSequenceDocType,
    showPrices: Boolean,
    isDraft: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = RdTheme.colors
    // Every text on the page derives from this style; the line height is 1.5 times the 7 sp font
    // size.
    val base = RdTheme.typography.body.copy(color = PageText, fontSize = 7.sp, lineHeight = 10.5.sp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFEFEFEC), RoundedCornerShape(12.dp))
            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(12.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 424 / 300 ≈ 1.41 keeps the page close to the A4 side ratio. The shadow comes before the
        // background so it outlines the page, and the padding comes after it so the white also
        // fills the margins.
        Box(
            modifier = Modifier
                .width(300.dp)
                .height(424.dp)
                .shadow(3.dp)
                .background(Color.White)
                .padding(22.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Header(doc, base)
                Text(recipient(doc), base, Modifier.padding(top = 6.dp))

                // A document without a number gets a placeholder title instead.
                val number = doc.number ?: salesStrings.previewDraftTitle
                Text(
                    docType.titleWord() + " " + number,
                    base.copy(color = PageInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp),
                    Modifier.padding(top = 4.dp),
                )
                // Datum, daneben der Leistungszeitraum, falls vorhanden.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Text(salesStrings.previewDateLabel + " " + GermanFormat.date(doc.issueDate), base)
                    doc.servicePeriod?.let {
                        Text(
                            salesStrings.previewServiceLabel + " " +
                                SalesFormat.servicePeriodCompact(it.from, it.to),
                            base,
                        )
                    }
                }

                LineTable(doc, base, showPrices)
                if (showPrices) Totals(doc, base)

                // In the full-height column this spacer takes the leftover height, so the footer
                // sits at the page bottom; with long content it shrinks to zero.
                Spacer(Modifier.weight(1f))
                Footer(doc, base)
            }

            // The watermark is declared after the column in the same Box, so it draws on top. An
            // alpha of 0.05 keeps the page readable beneath it, and the bottom padding lifts it
            // above the exact centre.
            if (isDraft) {
                BasicText(
                    text = "ENTWURF",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(bottom = 48.dp)
                        .graphicsLayer { rotationZ = -24f },
                    style = TextStyle(
                        color = Color.Black.copy(alpha = 0.05f),
                        fontSize = 40.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = RdTheme.typography.geist,
                        letterSpacing = 0.10.em,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}

@Composable
private fun Text(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(text, modifier, style)
}

@Composable
private fun Header(doc: InvoiceDocument, base: TextStyle) {
    // Keeps words that start with a letter and uses the first two, uppercased. For example "müller
    // & söhne GmbH" drops "&" and yields "MS". Empty fragments from double spaces fail the filter,
    // and an empty name gives an empty badge.
    val initials = doc.seller.name.split(' ').filter { it.firstOrNull()?.isLetter() == true }
        .take(2).joinToString("") { it.first().toString().uppercase() }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Box(Modifier.size(26.dp).background(PageInk, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) {
            Text(initials, base.copy(color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
        }
        val a = doc.seller.address
        // Unlike recipient(), blank address parts are not filtered, so the separators still
        // appear.
        Text(
            doc.seller.name + "\n" + a.street + " · " + a.postalCode + " " + a.city,
            base.copy(textAlign = TextAlign.End),
        )
    }
}

/**
 * Builds the address block one part per line and drops blank parts.
 */
private fun recipient(doc: InvoiceDocument): String {
    val a = doc.buyer.address
    return listOf(
        doc.buyer.name,
        a.street,
        "${a.postalCode} ${a.city}".trim(),
    ).filter { it.isNotBlank() }.joinToString("\n")
}

@Composable
private fun LineTable(doc: InvoiceDocument, base: TextStyle, showPrices: Boolean) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(PageInk))
        // Only the first seven lines are drawn, numbered 1 to 7, with nothing to show that more
        // exist. A dark rule opens the table and a light rule follows each row.
        doc.lines.take(7).forEachIndexed { i, line ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted name column takes the remaining width, so the value column stays at
                // its content width on the right.
                Text("${i + 1}  ${line.name}", base, Modifier.weight(1f))
                Text(
                    if (showPrices) GermanFormat.money(line.net)
                    else "${SalesFormat.quantity(line.quantity)} ${line.unitCode}",
                    tabularNums(base),
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(PageRule))
        }
    }
}

@Composable
private fun Totals(doc: InvoiceDocument, base: TextStyle) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Column(Modifier.width(120.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The net row shows the tax basis from the totals, not a sum of the drawn lines.
            TotalRow(salesStrings.previewNet, GermanFormat.money(doc.totals.taxBasis), base)
            // Je Steuersatz eine Zeile; bei 0 % steht der Befreiungsgrund als Bezeichnung.
            doc.taxSummary.forEach { t ->
                val label = if (t.vatRate.percent.isZero) {
                    t.exemptionReason ?: salesStrings.previewVat
                } else {
                    salesStrings.vatRowLabel(SalesFormat.percent(t.vatRate))
                }
                TotalRow(label, GermanFormat.money(t.vatAmount), base)
            }
            TotalRow(salesStrings.previewTotal, GermanFormat.money(doc.totals.grandTotal), base.copy(color = PageInk, fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

@Composable
private fun TotalRow(label: String, value: String, style: TextStyle) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style)
        // Tabular digits keep amounts aligned between rows.
        Text(value, tabularNums(style))
    }
}

@Composable
private fun Footer(doc: InvoiceDocument, base: TextStyle) {
    val muted = base.copy(color = PageMuted)
    val terms = doc.paymentTerms
    // The due date from the payment terms takes precedence over the document's own due date. An
    // IBAN is added only when it is not blank; if both are missing, pay is empty.
    val pay = buildList {
        (terms?.dueDate ?: doc.dueDate)?.let { add(salesStrings.previewPayableUntil(GermanFormat.date(it))) }
        terms?.iban?.takeIf { it.isNotBlank() }?.let { add("IBAN " + GermanFormat.iban(it)) }
    }.joinToString(" · ")
    val tax = buildList {
        // At most one entry: the VAT ID wins, and the tax number appears only when no VAT ID is
        // set.
        when {
            !doc.seller.vatId.isNullOrBlank() ->
                add(salesStrings.previewVatIdLine(SalesFormat.vatId(doc.seller.vatId!!)))
            !doc.seller.taxNumber.isNullOrBlank() ->
                add(salesStrings.taxNumberLine(doc.seller.taxNumber!!))
        }
    }.joinToString(" · ")
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(PageRule))
        Text(
            listOf(pay, tax).filter { it.isNotBlank() }.joinToString("\n"),
            muted,
            Modifier.padding(top = 6.dp),
        )
    }
}
