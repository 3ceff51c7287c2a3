/*
 * Editable split row held in Compose state, so composables reading the target key or amount text
 * recompose when either changes.
 */
package de.jalletix.app.screens.banking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SplitRowState(targetKey: String, amountText: String) {
    var targetKey by mutableStateOf(targetKey)
    var amountText by mutableStateOf(amountText)
}
