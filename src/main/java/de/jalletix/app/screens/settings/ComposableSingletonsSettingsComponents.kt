/*
 * Stores an empty row-scope composable lambda that emits nothing, as one top-level instance.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val emptyRowScopeContent: @Composable (RowScope.() -> Unit) = {}
