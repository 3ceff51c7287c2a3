/*
 * Makes the corner-radius set available to composables through a static composition local.
 */
@file:JvmName("RdShapesKt")

package de.jalletix.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without an enclosing provider, composables read the default radii from RdShapes().
 */
val LocalRdShapes: ProvidableCompositionLocal<RdShapes> = staticCompositionLocalOf { RdShapes() }
