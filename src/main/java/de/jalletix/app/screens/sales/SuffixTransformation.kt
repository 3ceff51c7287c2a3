/*
 * Shows a fixed suffix after a Compose text field's value, keeping the stored value and its
 * offsets unchanged.
 */
package de.jalletix.app.screens.sales

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Hängt [suffix] rechts an das Feld an, ohne den Wert zu verändern. */
internal class SuffixTransformation(private val suffix: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val displayed = AnnotatedString(text.text + suffix)
        val original = text.length
        return TransformedText(displayed, object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offset
            // Offsets inside the suffix clamp to the value's end, so with three typed characters,
            // offset 5 maps back to 3.
            override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(original)
        })
    }
}
