/*
 * Holds an update status, whether the user requested it, and whether checking continues.
 */
package de.jalletix.app.about

import de.jalletix.domain.update.UpdateStatus

data class UpdateDialogState(
    val status: UpdateStatus,
    val manual: Boolean,
    val checking: Boolean = false,
)
