/*
 * Wraps the list view model's loadMore as a reusable no-argument callback.
 */
package de.jalletix.app.screens.documents

private class LoadMoreAction(
  private val receiver: DocumentsViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.loadMore()
  }
}
