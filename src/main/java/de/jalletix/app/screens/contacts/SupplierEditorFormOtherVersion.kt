package de.jalletix.app.screens.contacts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// The other version's supplier form (cards 1-7 and its documents side card), kept out of the build;
// SupplierEditorScreen.kt lays out this version's cards in their place.
@Composable
private fun otherVersionSupplierForm() {
    val viewModel = koinViewModel<SupplierEditorViewModel>()
    val s by viewModel.state.collectAsState()
    val colors = RdTheme.colors
    val type = RdTheme.typography
                // Card 1 — Stammdaten
                Card {
                    supplierEditorCardHeader("Stammdaten", "Name und Rechtsform")
                    Spacer(Modifier.height(14.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        RdFormField(
                            label = ContactsStrings.firstNameLabel,
                            value = s.firstName,
                            onValueChange = { viewModel.update { current -> current.copy(firstName = it) } },
                            placeholder = "z. B. Erika",
                        )
                        RdFormField(
                            label = ContactsStrings.lastNameLabel,
                            value = s.lastName,
                            onValueChange = { viewModel.update { current -> current.copy(lastName = it) } },
                            placeholder = "z. B. Mustermann",
                        )
                        // Duplicate suggestions are only computed for a new supplier whose company
                        // name has not been customized. Otherwise null is passed to
                        // updateCompanyName.
                        RdFormField(
                            label = ContactsStrings.companyLabel,
                            value = s.companyName,
                            onValueChange = {
                                val suggestions = if (s.isNew && !s.companyCustomized) {
                                    viewModel.duplicateSuggestionsForCompany(it)
                                } else {
                                    null
                                }
                                viewModel.updateCompanyName(it, suggestions)
                            },
                            placeholder = when (s.contactType) {
                                ContactType.PRIVATE -> "optional — Firma, Einzelunternehmen …"
                                ContactType.ORGANIZATION -> "z. B. Muster Handel e.K."
                            },
                        )
                        // The contact type can only be chosen while creating a supplier. Stored
                        // records show it read-only.
                        if (s.isNew) {
                            ContactTypeSelector(
                                value = s.contactType,
                                onValueChange = { viewModel.updateContactType(it) },
                            )
                        } else {
                            ReadonlyContactType(s.contactType)
                        }
                    }
                }

                // Card 2 — Anschrift
                Card {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SupplierPlaceAutocomplete(
                            street = s.street,
                            poBox = s.poBox,
                            zip = s.zip,
                            city = s.city,
                            suggestions = s.placeSuggestions,
                            searching = s.placeSearchInProgress,
                            error = s.placeSearchError,
                            onPlaceSelected = { viewModel.applyCorrectedPlace(it) },
                            onClear = { viewModel.clearPlaceFromAddress() },
                        )
                        // One warning banner is shown per duplicate, in the order of s.duplicates.
                        s.duplicates.forEach { duplicate ->
                            Banner(
                                ux = ContactsStrings.duplicateWarningBody(duplicate.reason, duplicate.label),
                                variant = RdBannerVariant.Warning,
                                title = ContactsStrings.duplicateWarningTitle,
                            )
                        }
                    }
                }

                // Card 3 — Kontakt
                Card {
                    supplierEditorCardHeader("Kontakt", "Wird für CC und Versand genutzt")
                    Spacer(Modifier.height(14.dp))
                    ContactChannelEditor(
                        label = ContactsStrings.contactEmailLabel,
                        primary = s.email,
                        additional = s.additionalEmails,
                        onPrimaryChange = { viewModel.update { current -> current.copy(email = it) } },
                        onAdditionalChange = { viewModel.update { current -> current.copy(additionalEmails = it) } },
                        primaryPlaceholder = ContactsStrings.contactEmailPlaceholder,
                    )
                    ContactChannelEditor(
                        label = ContactsStrings.phoneLabel,
                        primary = s.phone,
                        additional = s.additionalPhones,
                        onPrimaryChange = { viewModel.update { current -> current.copy(phone = it) } },
                        onAdditionalChange = { viewModel.update { current -> current.copy(additionalPhones = it) } },
                        primaryPlaceholder = "z. B. +49 89 …",
                    )
                }

                // Card 4 — Zahlung
                Card {
                    supplierEditorCardHeader("Zahlung", "Bei Eingangsrechnungen relevant")
                    Spacer(Modifier.height(14.dp))
                    RdFormField(
                        label = "IBAN",
                        value = s.iban,
                        onValueChange = { viewModel.updateIbanWithLookupReset(it) },
                        placeholder = "DE89 3704 …",
                        mono = true,
                    )
                    IbanStatus(s)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(modifier = Modifier.weight(1f)) {
                            RdFormField(
                                label = "BIC",
                                value = s.bic,
                                onValueChange = { viewModel.update { current -> current.copy(bic = it) } },
                                placeholder = "z. B. COBADEFFXXX",
                                mono = true,
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            RdFormField(
                                label = "Bankname",
                                value = s.bankName,
                                onValueChange = { viewModel.update { current -> current.copy(bankName = it) } },
                                placeholder = "z. B. Commerzbank AG",
                                grow = true,
                            )
                        }
                    }
                    RdFormField(
                        label = "Zahlungsziel",
                        value = s.paymentTerms,
                        onValueChange = { viewModel.update { current -> current.copy(paymentTerms = it) } },
                        placeholder = "z. B. netto 14 Tage",
                        grow = true,
                    )
                }

                // Card 5 — USt & Nummern
                Card {
                    supplierEditorCardHeader("USt & Nummern", "Werden für passende eRechnung übernommen")
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(modifier = Modifier.weight(1f)) {
                            RdFormField(
                                label = "USt-IdNr.",
                                value = s.vatId,
                                onValueChange = { viewModel.update { current -> current.copy(vatId = it) } },
                                placeholder = "DE…",
                                mono = true,
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            RdFormField(
                                label = "Kundennummer",
                                value = s.customerRefOptional,
                                onValueChange = { viewModel.update { current -> current.copy(customerRefOptional = it) } },
                                placeholder = "z. B. 10421",
                                mono = true,
                                grow = true,
                            )
                        }
                    }
                }

                // Card 6 — Buchhaltung
                Card {
                    supplierEditorCardHeader("Buchhaltung", "Optional")
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The weights 0.6 and 2 give this field about 23 % (0.6 / 2.6) of the row
                        // width left after the 12 dp gap. The group selector gets the rest.
                        Box(modifier = Modifier.weight(0.6f)) {
                            RdFormField(
                                label = "Kontenrahmen",
                                value = s.accountingFrame,
                                onValueChange = { viewModel.update { current -> current.copy(accountingFrame = it) } },
                                placeholder = "SKR03",
                            )
                        }
                        Box(modifier = Modifier.weight(2f)) {
                            ContactGroupMultiSelect(
                                selected = s.accountingGroups,
                                onSelectedChange = { viewModel.update { current -> current.copy(accountingGroups = it) } },
                            )
                        }
                    }
                }

                // Card 7 — Notizen
                Card {
                    BasicText(
                        text = "Notizen",
                        style = type.cardHeading.copy(color = colors.ink),
                    )
                    Spacer(Modifier.height(14.dp))
                    // The label is empty because the card heading above already reads "Notizen".
                    RdFormField(
                        label = "",
                        value = s.notes,
                        onValueChange = { viewModel.update { current -> current.copy(notes = it) } },
                        placeholder = "Freitext — interne Bemerkungen",
                        minHeight = 80.dp,
                        grow = true,
                    )
                }
                Card {
                    supplierEditorCardHeader("Dokumente", "Werden beim Speichern angehängt")
                    Spacer(Modifier.height(14.dp))
                    SideHint("Quellrechnungen, Angebote …")
                    // The marker dot and title appear only when a source document title is set.
                    s.sourceDocumentTitle?.let {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            val flash = colors.flash
                            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(flash))
                            // weight(1f) lets the title take the width left after the 7 dp dot and
                            // 6 dp gap. Long titles are cut to one line with an ellipsis.
                            BasicText(
                                text = it,
                                style = type.bodySm.copy(color = colors.ink, fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
}
