package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.domain.contacts.Customer
import de.jalletix.ui.components.Avatar
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdAvatarShape
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// The customer detail header: the name, initials avatar, customer number, contact line and
// the edit and new invoice buttons.
@Composable
private fun CustomerDetailHeader(customer: Customer, state: CustomersUiState, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val nameStyle = TextStyle(
        color = colors.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.01).em, fontFamily = typography.geist,
    )
    // Only the first contact person is shown. With an empty list, the contact text is empty and no
    // contact is drawn.
    val person = state.contactPersons.firstOrNull()
    // SpaceBetween pins the buttons to the right edge, whatever the name's width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(initialsFor(customer.displayName), size = 48.dp, background = colors.accentSoft,
                contentColor = colors.accentText, shape = RdAvatarShape.Square)
            Column {
                BasicText(customer.displayName, style = nameStyle)
                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                    BasicText(customer.customerNumber,
                        style = typography.mono.copy(color = colors.text3, fontSize = 12.5.sp))
                    // The leading " · " separates the contact from the customer number on the same
                    // row. Null name or email is dropped, so a person with only a name gives " ·
                    // name".
                    val contact = if (person != null) " · ${listOfNotNull(person.name, person.email).joinToString(" · ")}" else ""
                    if (contact.isNotEmpty()) {
                        BasicText(contact, style = typography.small.copy(color = colors.text3))
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keyed on customer and navigator so the lambda is rebuilt when the customer changes.
            // A lambda kept across customers would push the editor for the old id.
            val onEditCustomer = remember(customer, navigator) {
                { navigator.push(Route.CustomerEditor(customer.id)) }
            }
            SecondaryButton(contactsStrings.editCustomer, onEditCustomer)
            // Same keys as the edit action, so the new invoice is always prefilled with the shown
            // customer's id.
            val onNewInvoice = remember(customer, navigator) {
                {
                    navigator.push(
                        Route.SalesDocumentEditor(
                            kind = SalesDocumentType.Invoice,
                            customerId = customer.id,
                        ))
                }
            }
            PrimaryButton(contactsStrings.newInvoice, onClick = onNewInvoice, icon = "add")
        }
    }
}
