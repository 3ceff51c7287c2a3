package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Address card content: street on its own line, then postal code, city and country in one row.
@Composable
private fun ColumnScope.AddressCard(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    // As a ColumnScope extension, this content stacks into the caller's Column rather than opening
    // its own.
    BasicText(ContactsStrings.cardAddress, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    LabeledField(label = ContactsStrings.fieldStreet, modifier = Modifier.fillMaxWidth()) {
        // This callback is also keyed on viewModel, so typing does not create a new lambda on each
        // recomposition.
        RdTextField(
            value = state.street,
            onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setStreet(it) } },
        )
    }
    Spacer(Modifier.height(10.dp))
    // Top alignment keeps the three labels level even when the fields differ in height.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(label = ContactsStrings.fieldPostalCode, modifier = Modifier.width(120.dp)) {
            RdTextField(
                value = state.postalCode,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setPostalCode(it) } },
            )
        }
        // City takes whatever width remains after the fixed postal code (120dp) and country
        // (100dp) columns and two 12dp gaps. On a 400dp card that is 400 − 120 − 100 − 24 = 156dp.
        LabeledField(label = ContactsStrings.fieldCity, modifier = Modifier.weight(1f)) {
            RdTextField(
                value = state.city,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setCity(it) } },
            )
        }
        LabeledField(label = ContactsStrings.fieldCountry, modifier = Modifier.width(100.dp)) {
            RdTextField(
                value = state.country,
                onValueChange = remember<(String) -> Unit>(viewModel) { { viewModel.setCountry(it) } },
            )
        }
    }
}

// Contact card field contents; each reads its value from the state and writes changes through the view model.
@Composable
private fun EmailFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    // The callback is remembered with viewModel as its key, so one lambda instance survives
    // recompositions and is rebuilt only when a different view model is passed in.
    RdTextField(state.email, remember<(String) -> Unit>(viewModel) { { viewModel.setEmail(it) } })
}

@Composable
private fun PhoneFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.phone, remember<(String) -> Unit>(viewModel) { { viewModel.setPhone(it) } })
}

@Composable
private fun WebsiteFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.website, remember<(String) -> Unit>(viewModel) { { viewModel.setWebsite(it) } })
}

@Composable
private fun ContactPersonNameFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        state.contactPersonName,
        remember<(String) -> Unit>(viewModel) { { viewModel.setContactPersonName(it) } },
    )
}

@Composable
private fun ContactPersonEmailFieldContent(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        state.contactPersonEmail,
        remember<(String) -> Unit>(viewModel) { { viewModel.setContactPersonEmail(it) } },
    )
}
