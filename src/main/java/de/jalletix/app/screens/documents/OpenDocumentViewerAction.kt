/*
 * Binds one card to a no-argument callback that hands the card's id and the shared viewer-id state
 * to setViewerDocumentId.
 */
package de.jalletix.app.screens.documents

import androidx.compose.runtime.MutableState

private class OpenDocumentViewerAction(
  private val card: DocumentCard,
  private val viewerDocumentIdDelegate: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    setViewerDocumentId(viewerDocumentIdDelegate, card.id)
  }
}
