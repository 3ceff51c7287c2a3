package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Navigation gallery: a breadcrumb trail above a row with a sidebar navigation item.
@Composable
private fun NavigationGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only the last crumb is built without a click handler; the other two get empty ones.
        Breadcrumbs(listOf(
            Crumb("Verkauf", {}),
            Crumb("Rechnungen", {}),
            Crumb("RE-2026-0142"),
        ))
        Row {
            // The empty onClick does nothing, so this gallery only displays the item.
            SidebarNavItem("Rechnungen", "receipt_long", true, onClick = {}, badge = "3")
        }
    }
}
