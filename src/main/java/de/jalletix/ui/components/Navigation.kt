/*
 * Provides two navigation composables: a breadcrumb trail and a sidebar navigation row. Both read
 * colors and typography from the composition locals `LocalRdColors` and `LocalRdTypography`, so
 * they must run inside a composition that provides them.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Draws the crumbs in list order in one row. The last crumb is drawn in ink and earlier crumbs in
 * the muted color. An empty list gives an empty row.
 */
@Composable
fun Breadcrumbs(crumbs: List<Crumb>, modifier: Modifier = Modifier) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        crumbs.forEachIndexed { i, crumb ->
            val isLast = i == crumbs.lastIndex
            val color = if (isLast) c.ink else c.muted
            // Only crumbs with a non-null `onClick` become clickable buttons. The others stay
            // plain text.
            val mod: Modifier = if (crumb.onClick != null) {
                // Keyed on the crumb, so the same click lambda is kept across recompositions until
                // a different crumb value arrives.
                val click = remember(crumb) { { crumb.onClick.invoke() } }
                Modifier.rdClickable(onClick = click, role = Role.Button, shape = RoundedCornerShape(4.dp))
            } else Modifier
            BasicText(crumb.label, modifier = mod, style = t.body.copy(color = color))
            // Each crumb except the last is followed by a chevron, so three crumbs give two
            // chevrons.
            if (!isLast) Icon("chevron_right", size = 16.dp, tint = c.chevron)
        }
    }
}

// ── 2 SIDEBAR NAV ITEM ───────────────────────────────────────────────────────
@Composable
fun SidebarNavItem(
    label: String, icon: String, active: Boolean,
    onClick: () -> Unit, modifier: Modifier = Modifier, badge: String? = null,
) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    // The same interaction source is passed to `rdClickable` below, so the hover state tracks the
    // clickable row itself.
    val src = rememberRdInteractionSource()
    val hovered = rdIsHovered(src)
    // Active wins over hover, so a hovered active item keeps the active background.
    val bg = when { active -> c.activeNav; hovered -> c.hoverNav; else -> Color.Transparent }
    val fg = if (active) c.ink else c.text2
    val iconTint = if (active) c.ink else c.muted
    Row(
        modifier.height(30.dp)
            .background(bg, RoundedCornerShape(7.dp))
            .rdClickable(onClick = onClick, shape = RoundedCornerShape(7.dp), role = Role.Tab, selected = active, interactionSource = src)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 18.dp, tint = iconTint, weight = 350f)
        // Weight 1f takes the leftover width, which pushes the badge to the row's right end.
        BasicText(label, modifier = Modifier.weight(1f), style = t.body.copy(color = fg, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal))
        // The badge appears only when it is non-null. An empty string still draws the padded pill.
        if (badge != null) {
            BasicText(
                badge,
                modifier = Modifier.background(Color(0xFFE4E4E0), RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
                style = t.monoSmall.copy(color = c.text2, fontSize = 11.sp),
            )
        }
    }
}
