package de.jalletix.app.screens.sales

import androidx.compose.runtime.snapshots.SnapshotStateList
import de.jalletix.domain.sales.SalesListItem

/** Toggles the item's id in the selection; single mode replaces the whole selection. */
internal class ItemToggle(
    private val multi: Boolean,
    private val isSelected: Boolean,
    private val selected: SnapshotStateList<String>,
    private val item: SalesListItem,
) : () -> Unit {
    override fun invoke() {
        // isSelected is fixed when this object is built, so it alone decides remove or add in
        // multi mode.
        if (multi) if (isSelected) selected.remove(item.id) else selected.add(item.id)
        else { selected.clear(); selected.add(item.id) }
    }
}
