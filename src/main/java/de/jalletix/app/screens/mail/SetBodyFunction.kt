/*
 * Passes each string it receives, unchanged, to the view model's setBody.
 */
package de.jalletix.app.screens.mail

class SetBodyFunction(private val viewModel: SendDocumentViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.setBody(value)
    }
}
