/*
 * Holds two mutable fields: a first key that starts null and a stick-to-top flag that starts true.
 */
package de.jalletix.ui.components

internal class TopTracker {
    var firstKey: Any? = null
    var stickToTop: Boolean = true
}
