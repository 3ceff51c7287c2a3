package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.contacts.ContactType
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Puts a muted caption label 4 dp above the field content.
 */
@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(modifier) {
        BasicText(label, style = typography.caption.copy(color = colors.muted))
        Spacer(Modifier.height(4.dp))
        content()
    }
}

@Composable
private fun TypeDropdownField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    // Every type other than COMPANY gets the person label, so a new ContactType constant shows as
    // a person until labelOf handles it. Options follow the enum's declaration order.
    RdDropdown(
        selected = state.type,
        entries = ContactType.entries,
        onSelect = { viewModel.setType(it) },
        labelOf = { if (it == ContactType.COMPANY) ContactsStrings.typeCompany else ContactsStrings.typePerson },
    )
}

@Composable
private fun CompanyNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    // The field shows state.companyName, so typed text appears only after the view model updates
    // the state.
    RdTextField(state.companyName, { viewModel.setCompanyName(it) })
}

@Composable
private fun FirstNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.firstName, { viewModel.setFirstName(it) })
}

@Composable
private fun LastNameField(state: CustomerEditorUiState, viewModel: CustomerEditorViewModel) {
    RdTextField(state.lastName, { viewModel.setLastName(it) })
}
