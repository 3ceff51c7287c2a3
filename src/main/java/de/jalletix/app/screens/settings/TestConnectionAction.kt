/*
 * Exposes the view model's connection test as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class TestConnectionAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.testConnection()
}
