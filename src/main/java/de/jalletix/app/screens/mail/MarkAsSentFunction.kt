/*
 * Wraps the view model's markAsSent call as a no-argument function object.
 */
package de.jalletix.app.screens.mail

class MarkAsSentFunction(private val viewModel: SendDocumentViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.markAsSent()
    }
}
