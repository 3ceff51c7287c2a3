/*
 * Builds a pointer-input handler that flips the view model's onlyUnreviewed filter on each tap,
 * copying the other filter fields unchanged.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun filterTapHandler(viewModel: JournalViewModel): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = {
        viewModel.updateFilter { it.copy(onlyUnreviewed = !it.onlyUnreviewed) }
    })
}
