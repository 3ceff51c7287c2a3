package de.jalletix.app.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jalletix.domain.contacts.Customer
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Shows four customer fields side by side. Each item's weight of 1f splits the row into four equal
 * columns, and top alignment keeps the labels level when a long value wraps.
 */
@Composable
private fun CustomerInfoStrip(customer: Customer) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9F9F7), RoundedCornerShape(10.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A missing address, city or VAT ID shows "—" instead of an empty cell.
        InfoItem(contactsStrings.infoCity, customer.billingAddress?.city ?: "—", Modifier.weight(1f))
        InfoItem(contactsStrings.infoVatId, customer.vatId ?: "—", Modifier.weight(1f))
        // A term of 30 reads "30 Tage netto"; null reads "—".
        InfoItem(
            contactsStrings.infoPaymentTerms,
            customer.paymentTermsDays?.let { "$it Tage netto" } ?: "—",
            Modifier.weight(1f),
        )
        InfoItem(contactsStrings.infoTaxHandling, taxHandlingLabel(customer.taxHandling), Modifier.weight(1f))
    }
}

/**
 * Puts the muted label above the value, with 3.dp between them.
 */
@Composable
private fun InfoItem(label: String, value: String, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(modifier) {
        BasicText(label, style = t.caption.copy(color = c.muted))
        Spacer(Modifier.height(3.dp))
        BasicText(value, style = t.small.copy(color = c.ink))
    }
}
