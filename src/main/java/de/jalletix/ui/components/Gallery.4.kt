package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// Sample status chips, tags and a toggleable filter chip.
@Composable
private fun ChipsGallery() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatusChip("Bezahlt", RdTone.Green)
        StatusChip("Offen", RdTone.Amber)
        StatusChip("Überfällig", RdTone.Red)
        StatusChip("Entwurf", RdTone.Gray)
        Tag("PDF", RdTone.Gray)
        Tag("ZUGFeRD", RdTone.Purple)
        // remember keeps the flag across recompositions; it starts selected, and each click flips
        // it.
        var selected by remember { mutableStateOf(true) }
        FilterChip(label = "Alle", selected = selected, onClick = { selected = !selected })
    }
}

// Sample segmented control and pill tabs.
@Composable
private fun ControlsGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Starts at "Monat", one of the three options passed below; the last lambda maps each
        // option string to itself.
        var seg by remember { mutableStateOf("Monat") }
        SegmentedControl(listOf("Monat", "Quartal", "Jahr"), seg, { seg = it }, { it })
        // "all" matches the first PillTab's first argument, and its count of 12 equals 5 + 7 for
        // the other two.
        var tab by remember { mutableStateOf("all") }
        PillTabs(
            tabs = listOf(PillTab("all", "Alle", 12), PillTab("open", "Offen", 5), PillTab("paid", "Bezahlt", 7)),
            value = tab, onChange = { tab = it },
        )
    }
}
