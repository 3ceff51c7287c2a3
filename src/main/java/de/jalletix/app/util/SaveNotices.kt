/*
 * Keeps save notices as toasts in a snapshot list that Compose can observe; show appends one per
 * call.
 */
package de.jalletix.app.util

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdToast
import de.jalletix.ui.i18n.tr

object SaveNotices {
    val items: SnapshotStateList<RdToast> = mutableStateListOf()
    private var nextId = 0L

    fun show(message: String, error: Boolean = false) {
        // Each toast gets the next counter value as its id; error picks the Error variant,
        // otherwise Success.
        items.add(RdToast(nextId++, tr(message), if (error) RdBannerVariant.Error else RdBannerVariant.Success))
    }
}
