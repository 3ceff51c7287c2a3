package de.jalletix.ui.i18n

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.BasicText as FoundationBasicText

/**
 * Compose's BasicText that shows [text] in the active UI language ([tr]). [color], when given,
 * overrides the style's colour; [selectable] lets the user select and copy the text.
 */
@Composable
fun BasicText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    color: Color = Color.Unspecified,
    selectable: Boolean = false,
) {
    val shown = tr(text)
    val merged = if (color.isSpecified) style.copy(color = color) else style
    val content = @Composable {
        FoundationBasicText(shown, modifier, merged, onTextLayout, overflow, softWrap, maxLines, minLines)
    }
    if (selectable) SelectionContainer { content() } else content()
}
