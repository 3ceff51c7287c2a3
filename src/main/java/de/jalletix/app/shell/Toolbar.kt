/*
 * Draws the app's top bar as a single row: a sidebar toggle, a short divider, breadcrumbs for the
 * navigator's current destination, a search field, an offline status pill and a notifications
 * button. It holds no state of its own. Every action goes back through the caller's callbacks,
 * except breadcrumb clicks, which push their target onto the navigator. Bar height and the search
 * shortcut come from the platform in LocalRdPlatform, and colours, strings and typography come
 * from RdTheme.
 */
package de.jalletix.app.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.breadcrumbs
import de.jalletix.ui.components.Breadcrumbs
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.RdTheme

@Composable
fun Toolbar(
    navigator: Navigator,
    hasUnreadNotifications: Boolean,
    onToggleSidebar: () -> Unit,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Texteingabe-Callback für die Inline-Suche; öffnet standardmäßig die Suche
    onSearchType: (String) -> Unit = { onSearchClick() },
) {
    val c = RdTheme.colors
    val s = RdTheme.strings
    val platform = LocalRdPlatform.current

    Row(
        modifier
            .fillMaxWidth()
            .height(platform.toolbarHeight)
            .background(c.surface)
            .border(BorderStroke(1.dp, c.borderDivider))
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sidebar-Toggle – immer sichtbar
        RdIconButton(
            icon = "dock_to_right",
            onClick = onToggleSidebar,
            contentDescription = "Seitenleiste ein- oder ausblenden",
            size = 28.dp,
        )
        // Vertikale Trennlinie zwischen Sidebar-Toggle und Breadcrumbs
        Box(
            Modifier
                .width(1.dp)
                .height(16.dp)
                .background(c.borderControl),
        )

        // weight(1f) gives the breadcrumbs whatever width the fixed-size siblings leave over, so
        // the trail is the part that shrinks on narrow windows.
        Breadcrumbs(
            navigator.current.breadcrumbs(s, onCrumb = { navigator.push(it) }),
            Modifier.weight(1f),
        )

        // Suchfeld; ein transparentes Overlay fängt Klicks ab und öffnet die Suche
        Box(Modifier.width(320.dp), contentAlignment = Alignment.TopStart) {
            // The value is always "", so the field never keeps typed text. Only a non-empty change
            // is forwarded to onSearchType, and with the default that simply opens the search.
            RdSearchField(
                value = "",
                onValueChange = { if (it.isNotEmpty()) onSearchType(it) },
                placeholder = s.toolbarSearchPlaceholder,
                shortcut = platform.shortcuts.search,
                modifier = Modifier.fillMaxWidth(),
            )
            // This overlay covers the whole field, so taps reach onSearchClick instead of focusing
            // the field. Keying pointerInput on onSearchClick restarts tap detection when a new
            // lambda arrives, so an old callback is never invoked. clearAndSetSemantics keeps the
            // overlay out of the accessibility tree.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(onSearchClick) { detectTapGestures(onTap = { onSearchClick() }) }
                    .clearAndSetSemantics {},
            )
        }
        // The status pill always shows a faint 7 dp dot and the offline label. None of the
        // parameters change it.
        Row(
            Modifier
                .height(32.dp)
                .border(BorderStroke(1.dp, c.borderControl), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(7.dp)
                    .height(7.dp)
                    .background(c.faint, CircleShape),
            )
            BasicText(
                s.toolbarOffline,
                style = RdTheme.typography.small.copy(color = c.text2),
            )
        }
        // badge mirrors hasUnreadNotifications directly, so the caller decides when the dot
        // appears.
        RdIconButton(
            icon = "notifications",
            onClick = onNotificationsClick,
            contentDescription = "Benachrichtigungen",
            badge = hasUnreadNotifications,
        )
    }
}
