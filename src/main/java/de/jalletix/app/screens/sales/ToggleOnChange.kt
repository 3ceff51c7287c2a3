/*
 * Wraps a no-argument toggle as a Boolean callback that ignores the value it receives.
 */
package de.jalletix.app.screens.sales

internal class ToggleOnChange(private val toggle: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = toggle()
}
