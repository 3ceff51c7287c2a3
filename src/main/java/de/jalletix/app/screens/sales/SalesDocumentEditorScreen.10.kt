package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// This part of the sales document editor's meta card builds the payment terms,
// valid-until, due date, reason and dunning cells, and the date check they use.
@Composable
private fun MetaCardPaymentTerms(
    state: SalesEditorUiState,
    t: RdTypography,
    c: RdColors,
    editable: Boolean,
    termsOpen: MutableState<Boolean>,
    vm: SalesEditorViewModel,
) {
    MetaLabel(salesStrings.metaDueDate)
    Box {
        // The terms text opens the menu only when editable; otherwise it is plain, unclickable
        // text.
        BasicText(
            state.paymentTermsText,
            style = t.body.copy(color = c.ink, fontSize = 13.sp),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).then(
                if (editable) Modifier.rdClickable(remember { { termsOpen.value = true } }) else Modifier,
            ),
        )
        // termsOpen drives the menu both ways: tapping the text sets it, dismissing clears it.
        SalesPopupMenu(
            expanded = termsOpen.value, onDismissRequest = remember { { termsOpen.value = false } },
            widthDp = 140.dp,
        ) {
            MetaCardTermsMenuContent(state, vm, termsOpen, this)
        }
    }
}

/**
 * A date counts as valid exactly when GermanDate.parse accepts it. Any text it returns null for is
 * rejected.
 */
private fun isValidDate(text: String) = GermanDate.parse(text) != null

@Composable
private fun MetaCardValidUntil(doc: SalesDocument, editable: Boolean, vm: SalesEditorViewModel) {
    MetaLabel(salesStrings.metaValidUntil)
    // A null validUntil shows as an empty field. onCommit is remembered per vm, so a new view
    // model gets a fresh callback; validate captures nothing and needs no key.
    MetaInput(
        value = doc.validUntil?.let(GermanFormat::date).orEmpty(),
        editable = editable,
        onCommit = remember(vm) { { vm.updateValidUntil(it) } },
        validate = remember { { t: String -> isValidDate(t) } },
        errorText = "Kein gültiges Datum (TT.MM.JJJJ)",
        datePicker = true,
    )
}

@Composable
private fun MetaCardDueDate(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaDueDate)
    BasicText(doc.dueDate.date(), style = t.body.copy(color = c.ink))
}

@Composable
private fun MetaCardReason(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaReason)
    // A missing reason shows a dash instead of blank space.
    BasicText(doc.reason ?: "—", style = t.body.copy(color = c.ink))
}

@Composable
private fun MetaCardDunningLevel(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaDunningLevel)
    // A null dunning level shows a dash; otherwise the level number is shown.
    BasicText(doc.dunningLevel?.toString() ?: "—", style = t.body.copy(color = c.ink))
}
