package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding

@Composable
fun CustomerEditorBody(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(Modifier.fillMaxSize().rdPagePadding()) {
        // Kopfzeile
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                RdIconButton(name = "arrow_back", onClick = navigator::back, contentDescription = "Zurück")
                BasicText(
                    if (state.isNew) ContactsStrings.editorNewCustomerTitle else ContactsStrings.editorEditCustomerTitle,
                    style = typography.editorTitle.copy(color = colors.ink),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel and the back arrow both only call navigator.back; neither calls save.
                SecondaryButton(
                    text = ContactsStrings.editorCancel,
                    onClick = navigator::back,
                )
                // Disabled while state.saving is true, so the button cannot start another save
                // while one is running.
                PrimaryButton(
                    text = ContactsStrings.editorSave,
                    onClick = viewModel::save,
                    shortcut = RdTheme.platform.shortcuts.save,
                    enabled = !state.saving,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Shown only when state.error is non-null. The banner body joins why and action with a
        // space and drops blank parts, so why "A" with a blank action gives "A" and no trailing
        // space.
        state.error?.let { error ->
            Banner(
                message = listOf(error.why, error.action).filter(String::isNotBlank).joinToString(" "),
                variant = RdBannerVariant.Error,
                title = error.what,
            )
            // Kept inside let so the gap only appears together with the error banner.
            Spacer(Modifier.height(12.dp))
        }

        // The sidebar has a fixed 340.dp width and the main column takes the rest through
        // weight(1f). Only the main column scrolls.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hauptspalte
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the first duplicate is shown; any others in the list are not listed here.
                if (state.duplicates.isNotEmpty()) {
                    val first = state.duplicates.first()
                    Banner(
                        message = ContactsStrings.duplicateWarningBody(first.reason, first.label),
                        variant = RdBannerVariant.Warning,
                        title = ContactsStrings.duplicateWarningTitle,
                    )
                }
                Card { CustomerEditorBody_lambda_0_2_0_0(typography, colors, state, viewModel, this) }
                Card { CustomerEditorBody_lambda_0_2_0_1(typography, colors, state, viewModel, this) }
                Card { CustomerEditorBody_lambda_0_2_0_2(typography, colors, state, viewModel, this) }
                Card { CustomerEditorBody_lambda_0_2_0_3(typography, colors, state, viewModel, this) }
                Card { CustomerEditorBody_lambda_0_2_0_4(typography, colors, state, viewModel, this) }
            }

            // Seitenleiste
            Column(Modifier.width(340.dp), verticalArrangement = Arrangement.Top) {
                // This card gets state but no viewModel.
                Card { CustomerEditorBody_lambda_0_2_1_0(typography, colors, state, this) }
            }
        }
    }
}
