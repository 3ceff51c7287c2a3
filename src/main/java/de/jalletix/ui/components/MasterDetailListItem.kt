/*
 * Renders one clickable row of a master-detail list. The background is picked from selection first
 * and hover second. Hover is read from the same interaction source that rdClickable receives. Both
 * text lines use the translating BasicText from ui.i18n, so a text with a dictionary entry shows
 * translated and any other text shows as given. Icon and trailing slots are drawn only when
 * supplied.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Eine Zeile der Liste links in einer Master-Detail-Ansicht: optionales [icon], zwei Textzeilen und
 * rechts [trailing]. Die gewählte Zeile ist hinterlegt, Hover hellt leicht auf.
 */
@Composable
fun MasterDetailListItem(
    primary: String,
    secondary: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // rdIsHovered and rdClickable share this one source, so the hover tint follows the pointer
    // events of the clickable row.
    val source = rememberRdInteractionSource()
    val hovered = rdIsHovered(source)
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier
            .fillMaxWidth()
            .background(if (selected) colors.selectedRow else if (hovered) colors.hoverRow else Color.Transparent, shape)
            .rdClickable(onClick, selected = selected, shape = shape, interactionSource = source)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) icon()
        // Weight 1 gives the text column whatever width the icon and trailing slot leave. Long
        // text then ellipsizes instead of pushing the trailing content out.
        Column(Modifier.weight(1f)) {
            BasicText(primary, style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicText(secondary, style = typography.caption.copy(color = colors.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (trailing != null) trailing()
    }
}
