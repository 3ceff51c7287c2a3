/*
 * Draws a fixed-width vertical sidebar stacked in three parts: a company switcher, a scrollable
 * navigation list, and a pinned footer with a storage banner and a user row. Labels, counts and
 * license flags are read from ShellUiState. Navigation state comes from Navigator: the current
 * destination's sidebar key marks the active item, and tapping an item pushes that item's route.
 * The middle column takes all leftover height, so the header and footer keep their natural size
 * and only the navigation scrolls. Company and settings taps go to caller callbacks, while the
 * license prompt gets AppDialogs through Koin.
 */
package de.jalletix.app.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.jalletix.app.about.AppDialogs
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.sidebarKey
import de.jalletix.app.util.rememberImageFile
import de.jalletix.domain.AppInfo
import de.jalletix.ui.components.Avatar
import de.jalletix.ui.components.RdAvatarShape
import de.jalletix.ui.components.SidebarNavItem
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject

/**
 * Die Produkt-Sidebar: Firmen-Switcher oben, darunter gruppierte Navigation mit Zählern und aktivem Eintrag,
 * Sicherheitsbanner, Benutzerzeile (Settings) — alles mit Daten aus [state].
 */
@Composable
fun Sidebar(
    state: ShellUiState,
    navigator: Navigator,
    onCompanySwitcherClick: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val platform = LocalRdPlatform.current
    val s = RdTheme.strings
    // Computed once per composition. An item is highlighted only when its key equals this value,
    // so a destination with no matching item leaves every entry inactive.
    val activeKey = navigator.current.sidebarKey()
    // Section titles and item labels come from the returned sections, and passing the string set
    // ties them to the current texts.
    val sections = navSections(s)

    // The border modifier strokes all four sides of the 252dp column. In the switcher row below,
    // the outer padding comes before background, border and click handling, so it acts as a margin
    // outside the clickable card. The trailing 6dp pads the content inside the card.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(252.dp)
            .background(platform.sidebarBg)
            .border(BorderStroke(1.dp, colors.borderCard)),
    ) {
        // macOS: Platz für die Titelleisten-Zeile (Ampel-Buttons).
        if (platform.isMac) Box(Modifier.height(44.dp))
        // Firmen-Switcher (→ Firmenauswahl).
        Row(
            Modifier
                .padding(horizontal = 12.dp, vertical = if (platform.isMac) 2.dp else 14.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, colors.borderControl), RoundedCornerShape(10.dp))
                .rdClickable(shape = RoundedCornerShape(10.dp), onClick = onCompanySwitcherClick)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The company avatar gets both the initials and the image resolved from the logo path.
            Avatar(
                initials = state.companyInitials,
                image = rememberImageFile(state.companyLogoPath),
            )
            // Weight 1f gives this column the width left between the avatar and the trailing icon.
            // Long company names or year labels are therefore cut with an ellipsis on one line
            // instead of pushing the icon out of the row.
            Column(Modifier.weight(1f).padding(start = 8.dp, end = 6.dp)) {
                BasicText(
                    state.companyName,
                    modifier = Modifier.fillMaxWidth(),
                    style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                BasicText(
                    state.fiscalYearLabel,
                    modifier = Modifier.fillMaxWidth(),
                    style = typography.caption.copy(color = colors.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Decorative only; the whole row above handles the tap.
            Icon("unfold_more", size = 18.dp, tint = colors.muted)
        }

        // Navigation — füllt den freien Raum, scrollt bei kleinen Fenstern.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // A section with a null title renders its items without a heading. The 1dp spacing
            // applies between every child, headings included.
            sections.forEach { section ->
                section.title?.let { title ->
                    BasicText(
                        title,
                        modifier = Modifier.padding(start = 10.dp, top = 14.dp, bottom = 5.dp),
                        style = typography.overline.copy(color = colors.textFaint),
                    )
                }
                // The badge is derived from the state for each item on every composition. For
                // example, a value of 3 is shown as "3", and null passes null so that no badge
                // appears.
                section.items.forEach { item ->
                    val badge = item.badge(state)
                    // The click lambda is remembered with navigator and item as keys. Its identity
                    // stays the same across recompositions and is rebuilt only when one of the
                    // keys changes.
                    SidebarNavItem(
                        label = item.label,
                        icon = item.icon,
                        active = item.key == activeKey,
                        onClick = remember(navigator, item) { { navigator.push(item.route) } },
                        badge = badge?.toString(),
                    )
                }
            }
        }

        // Unten fixiert: Sicherheit + Benutzer
        Column(
            Modifier
                .border(BorderStroke(1.dp, colors.borderCard))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner shows information only and has no click handler.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.bannerSecureBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("shield_lock", size = 17.dp, tint = colors.okIcon)
                Column {
                    BasicText(s.sidebarSecureStorage, style = typography.caption.copy(color = colors.bannerSuccessText))
                    // The backup status line sits under the fixed storage text, in the same
                    // success colour.
                    BasicText(state.backupStatusLabel, style = typography.caption.copy(color = colors.bannerSuccessText))
                }
            }
            // Click handling comes after the padding, so the 6dp and 4dp padding lies outside the
            // clickable area. A tap anywhere inside calls onSettingsClick.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .rdClickable(onSettingsClick),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These colours are fixed literals rather than theme colours, so the user avatar
                // looks the same in every theme.
                Avatar(
                    initials = state.userInitials,
                    size = 28.dp,
                    background = Color(0xFFDCD8FB),
                    foreground = Color(0xFF3B31B8),
                    shape = RdAvatarShape.Circle,
                )
                Column(Modifier.weight(1f)) {
                    BasicText(
                        state.userName,
                        style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                    )
                    // This flag alone decides whether the second line is the license label or a
                    // prompt.
                    if (state.licenseEnded) {
                        // Testphase beendet → Lizenz-Zeile wird zur Kauf-/Aktivierungs-Aufforderung;
                        // ein Tap öffnet direkt den Lizenz-Dialog.
                        val dialogs: AppDialogs = koinInject()
                        // The AppDialogs lookup happens inside this branch, so it is resolved only
                        // while the trial has ended. AppInfo.isAppStore() picks a purchase wording
                        // or an activation wording. A tap calls requireLicense(), and that lambda
                        // is remembered for each dialogs instance.
                        BasicText(
                            text = if (AppInfo.isAppStore()) "Testphase beendet · Vollversion kaufen"
                                   else "Testphase beendet · Lizenz aktivieren",
                            style = typography.caption.copy(
                                color = colors.toneAmberFg,
                                fontWeight = FontWeight.Medium,
                            ),
                            modifier = Modifier.rdClickable(onClick = remember(dialogs) { { dialogs.requireLicense() } }),
                        )
                    } else {
                        // While a license is active, the plain license label appears in muted
                        // caption style and is not clickable on its own.
                        BasicText(state.userLicenseLabel, style = typography.caption.copy(color = colors.muted))
                    }
                }
                // Decorative; the settings tap comes from the surrounding row.
                Icon("settings", size = 18.dp, tint = colors.muted)
            }
        }
    }
}
