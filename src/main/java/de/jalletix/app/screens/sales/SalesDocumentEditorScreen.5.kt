package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Main editor column: customer and meta cards side by side, line table below.
@Composable
private fun SalesEditorContent(
    viewModel: SalesEditorViewModel,
    state: State<SalesEditorUiState>,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // IntrinsicSize.Min sets the row height to the taller card's natural height, so
        // fillMaxHeight stretches the shorter card to match. Without it, fillMaxHeight would take
        // all the height the column offers.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards have weight(1f), so each gets half of the width left after the 12dp gap.
            CustomerCard(
                state = state.value,
                viewModel = viewModel,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            MetaCard(
                state = state.value,
                viewModel = viewModel,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
        SalesLineTableCard(state = state.value, viewModel = viewModel)
    }
}

// Opens the enlarged preview and asks the view model to render the PDF.
private fun requestPreview(
    viewModel: SalesEditorViewModel,
    enlargePreview: MutableState<Boolean>,
) {
    enlargePreview.value = true
    viewModel.requestPdfPreview()
}
