/*
 * Passes each string it receives, unchanged, to the view model's setTo.
 */
package de.jalletix.app.screens.mail

class SetToFunction(private val viewModel: SendDocumentViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.setTo(value)
    }
}
