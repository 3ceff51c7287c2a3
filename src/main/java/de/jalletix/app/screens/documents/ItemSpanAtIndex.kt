/*
 * Turns a per-item grid span lambda into a lookup by list index. It passes the lazy-grid span
 * scope through unchanged, so the item lambda can still read it.
 */
package de.jalletix.app.screens.documents

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAtIndex<T>(
  private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
  private val items: List<T>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan = span(scope, items[index])
}
