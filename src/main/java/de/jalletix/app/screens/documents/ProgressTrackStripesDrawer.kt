/*
 * Paints the progress track background. It fills the area with the subtle color, then draws evenly
 * spaced 45-degree stripes in the track color across its full width.
 */
package de.jalletix.app.screens.documents

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdColors

private class ProgressTrackStripesDrawer(
  private val colors: RdColors,
) : (DrawScope) -> Unit {
  override fun invoke(drawBehind: DrawScope) {
    drawBehind.drawRect(colors.subtle)
    // Each stripe rises at 45 degrees, so a horizontal step of 20dp × √2 keeps neighbouring
    // stripes 20dp apart when measured across them.
    val spacing = with(drawBehind) { 20.dp.toPx() } * 1.4142f
    val stroke = with(drawBehind) { 10.dp.toPx() }
    // Diagonal stripes, starting one height left of the area so the first stripe covers the corner.
    var x = -drawBehind.size.height
    while (x < drawBehind.size.width) {
      drawBehind.drawLine(
        colors.progressTrack,
        start = Offset(x, drawBehind.size.height),
        end = Offset(x + drawBehind.size.height, 0f),
        strokeWidth = stroke,
      )
      x += spacing
    }
  }
}
