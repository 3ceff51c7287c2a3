/*
 * Gives the Res object one lookup table per resource kind, keyed by String: drawables, strings,
 * string arrays, plurals and fonts. Each table is created lazily on its first read and starts out
 * as an empty map.
 */
package de.jalletix.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The value is built as a mutable map but typed as a read-only Map, so code using this property
 * cannot add entries through it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf() }

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

internal val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf() }
