/*
 * Roots this module's Compose resources under one fixed path prefix. readBytes suspends while it
 * loads a file's bytes, and getUri returns that file's URI string. Both prepend the same prefix to
 * a relative path. The nested objects are empty namespaces, one for each resource kind.
 */
package de.jalletix.app.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi

@Suppress(
    "UNUSED_PARAMETER", 
    "RedundantVisibilityModifier",
    "RemoveRedundantQualifierName",
    "PublicApiImplicitType",
    "ObjectPropertyName",
    "ClassName",
    "EnumEntryName",
    "ObjectPropertyName"
)
@OptIn(InternalResourceApi::class)
internal object Res {
    /**
     * The path is relative to this module's prefix. For example, "files/a.txt" reads
     * "composeResources/de.jalletix.app.generated.resources/files/a.txt".
     */
    suspend fun readBytes(path: String): ByteArray =
        org.jetbrains.compose.resources.readResourceBytes("composeResources/de.jalletix.app.generated.resources/" + path)

    /**
     * Uses the same prefix as readBytes, so one relative path names the same file in both calls.
     */
    fun getUri(path: String): String =
        org.jetbrains.compose.resources.getResourceUri("composeResources/de.jalletix.app.generated.resources/" + path)

    object drawable

    object string

    object array

    object plurals

    object font
}
