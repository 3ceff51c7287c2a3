/*
 * Renders one palette row per list index: it reads the entry at that index, draws an uppercase
 * group caption when the group differs from the previous entry's, then draws the row with its
 * selected flag and its select and open callbacks.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

private class ItemsIndexedContent(
    private val items: List<PaletteEntry>,
    private val state: PaletteState,
    private val typography: RdTypography,
    private val colors: RdColors,
    private val onSelect: (Int) -> Unit,
    private val onOpen: (PaletteEntry) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val entry = items[index]
        // Group header above the first entry of each group.
        if (index == 0 || state.entries[index - 1].group != entry.group) {
            // For groups A, A, B, captions appear at index 0 and index 2 only; the index 0 check
            // skips the lookup of index - 1.
            BasicText(
                entry.group.uppercase(),
                Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp),
                typography.caption.copy(
                    color = colors.textFaint,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                ),
            )
        }
        // The callbacks are remembered per onSelect and index and per onOpen and entry, so a row
        // keeps the same lambdas until those inputs change.
        PaletteRow(
            entry,
            index == state.selected,
            remember(onSelect, index) { { onSelect(index) } },
            remember(onOpen, entry) { { onOpen(entry) } },
        )
    }
}
