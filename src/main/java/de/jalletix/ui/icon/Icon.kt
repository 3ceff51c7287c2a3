package de.jalletix.ui.icon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.rdIconFontFamily

/**
 * Jalletix-Icon als Material-Symbols-Ligatur: die Achsen der Variable-Font
 * (Stärke, Gefüllt, Grad, Optische Größe) sind einstellbar. Ohne
 * `contentDescription` wird das Icon für die Barrierefreiheit ausgeblendet.
 */
@Composable
fun Icon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalRdColors.current.text2,
    weight: Float = 400f,
    filled: Boolean = false,
    grade: Float = 0f,
    opticalSize: Float = 24f,
    contentDescription: String? = null,
) {

    // The font family is rebuilt only when one of the four axis values changes. Size and tint are
    // not keys, so resizing or recoloring reuses it. filled maps to the fill axis as 1 or 0.
    val family = remember(weight, filled, grade, opticalSize) {
        rdIconFontFamily(weight = weight, fill = if (filled) 1f else 0f, grade = grade, opsz = opticalSize)
    }
    val semantics = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            this.role = Role.Image
        }
    } else {
        // Clearing also hides the child text, so a screen reader never reads a ligature name like
        // "chevron_right" aloud.
        Modifier.clearAndSetSemantics { }
    }
    Box(
        modifier = modifier.size(size).then(semantics),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one unwrapped line so a long name like "settings_backup_restore" is never split
        // before it becomes a glyph. The default 20 dp gives a 19.6 sp font.
        BasicText(
            text = name,
            style = TextStyle(
                color = tint,
                // Die Ligatur macht aus dem Namen die Glyphe; etwas kleiner als
                // die Box, damit sie hineinpasst.
                fontSize = (size.value * 0.98f).sp,
                fontFamily = family,
                textAlign = TextAlign.Center,
            ),
            softWrap = false,
            maxLines = 1,
        )
    }
}
