/*
 * Draws one document as a clickable card, with a 130.dp gradient band at the top holding the kind
 * and tag badges, then a details column with the file name, link label, date and hash. Clicking
 * writes the card's id into the caller's viewerDocumentId state. That write is the only state the
 * card changes. Colors and typography come in as parameters, while the card shape is read from
 * RdTheme.shapes.card.
 */
package de.jalletix.app.screens.documents

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

/**
 * The card only writes viewerDocumentId and never reads it, so any number of cards can share one
 * state and the last one clicked wins.
 */
@Composable
internal fun DocumentCardItem(
    card: DocumentCard,
    viewerDocumentId: MutableState<String?>,
    colors: RdColors,
    typography: RdTypography,
) {
    // clip comes first so the gradient drawn by the child band below is cut to the card's rounded
    // shape. The border follows the background so the outline is drawn over the fill.
    Column(
        modifier = Modifier
            .clip(RdTheme.shapes.card)
            .background(colors.surface, RdTheme.shapes.card)
            .border(BorderStroke(1.dp, colors.borderCard), RdTheme.shapes.card)
            // Opens this document in the viewer.
            .rdClickable(onClick = { viewerDocumentId.value = card.id }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // drawBehind sits before padding, so the gradient covers the whole 130.dp band, padding
        // included, and the 10.dp only insets the badges. SpaceBetween with Bottom alignment puts
        // the kind badge in the bottom-left corner and the tag badge in the bottom-right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .drawBehind {
                    // The end offset is in pixels, not dp, so the gradient spans 120×130 px from
                    // the top-left corner. The clamped edge color, subtle, fills the rest
                    // of the 130.dp row.
                    drawRect(
                        Brush.linearGradient(
                            0.00f to colors.subtle,
                            0.55f to colors.canvas,
                            1.00f to colors.subtle,
                            start = Offset(0f, 0f),
                            end = Offset(120f, 130f),
                        ),
                    )
                }
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // The background is applied before the padding, so the canvas-colored pill fills the
            // 6.dp by 2.dp inset around the text as well.
            BasicText(
                text = card.kind,
                modifier = Modifier
                    .background(colors.canvas, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                style = typography.mono.copy(color = colors.muted, fontSize = 10.5.sp),
            )
            // The fill and the border use the same 5.dp shape, so the outline follows the pill's
            // corners exactly.
            BasicText(
                text = card.tag,
                modifier = Modifier
                    .background(colors.surface, RoundedCornerShape(5.dp))
                    .border(
                        BorderStroke(1.dp, colors.borderControl),
                        RoundedCornerShape(5.dp),
                    )
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                style = typography.caption.copy(color = colors.text2, fontSize = 11.sp),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Limiting the file name to one line with an ellipsis keeps a long name from making
            // the card taller.
            BasicText(
                text = card.fileName,
                style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("link", size = 14.dp, tint = colors.muted)
                // weight(1f, fill = false) caps the label at the width left after the 14.dp icon
                // and the 4.dp gap, so a long label ellipsizes. A short label keeps its own width
                // instead of stretching.
                BasicText(
                    text = card.linkLabel,
                    style = typography.caption.copy(color = colors.text3),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            // The date sits at the left and the hash at the right. Neither sets maxLines, so long
            // values can wrap onto more lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                BasicText(
                    text = card.date,
                    style = typography.caption.copy(color = colors.textFaint),
                )
                BasicText(
                    text = card.hash,
                    style = typography.mono.copy(color = colors.textFaint),
                )
            }
        }
    }
}
