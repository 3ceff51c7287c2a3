/*
 * Passes each string it receives, unchanged, to the view model's setSubject.
 */
package de.jalletix.app.screens.mail

class SetSubjectFunction(private val viewModel: SendDocumentViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.setSubject(value)
    }
}
