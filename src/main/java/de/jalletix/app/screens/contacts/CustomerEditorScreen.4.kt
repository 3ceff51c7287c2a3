package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.contacts.ContactType
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * The ColumnScope receiver means this can only be called inside a Column, which stacks the title,
 * type and name fields vertically.
 */
@Composable
private fun ColumnScope.BasicsCardContent(
    typography: RdTypography,
    colors: RdColors,
    state: CustomerEditorUiState,
    viewModel: CustomerEditorViewModel,
) {
    BasicText(
        ContactsStrings.cardBasics,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))
    LabeledField(ContactsStrings.fieldContactType, Modifier.width(180.dp)) {
        ContactTypeContent(state, viewModel)
    }
    Spacer(Modifier.height(10.dp))
    // Companies get a single name field, persons first and last name side by side.
    if (state.type == ContactType.COMPANY) {
        LabeledField(ContactsStrings.fieldCompanyName, Modifier.fillMaxWidth()) {
            CompanyNameContent(state, viewModel)
        }
    } else {
        // Every type other than COMPANY lands here. Both fields take weight 1f, so they split the
        // row width evenly after the 12dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LabeledField(ContactsStrings.fieldFirstName, Modifier.weight(1f)) {
                FirstNameContent(state, viewModel)
            }
            LabeledField(ContactsStrings.fieldLastName, Modifier.weight(1f)) {
                LastNameContent(state, viewModel)
            }
        }
    }
}

/**
 * The text comes from state.street and every edit goes to setStreet, so the field holds no text of
 * its own. The postal code, city and country fields below work the same way.
 */
@Composable
private fun StreetField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.street,
        onValueChange = viewModel::setStreet,
    )
}

@Composable
private fun PostalCodeField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.postalCode,
        onValueChange = viewModel::setPostalCode,
    )
}

@Composable
private fun CityField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.city,
        onValueChange = viewModel::setCity,
    )
}

@Composable
private fun CountryCodeField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(
        value = state.countryCode,
        onValueChange = viewModel::setCountryCode,
    )
}
