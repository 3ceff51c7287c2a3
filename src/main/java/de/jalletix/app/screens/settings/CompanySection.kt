/*
 * Renders the company profile settings as five cards whose inputs are bound to the view model's
 * draft. Each text, dropdown and number input writes back through `vm.edit` with a modified copy
 * of the draft, and the collected state flow feeds the new draft back in on recomposition.
 * Validation messages are read from `state.errors` by field-name key. Nothing is persisted until
 * the save row calls `vm.save`, and `vm.discard` drops pending edits. The logo is read from disk
 * by path and cached until the path or `logoVersion` changes.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.pdf.PdfTemplate
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdNumberField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import java.io.File
import javax.imageio.ImageIO
import org.koin.compose.viewmodel.koinViewModel

/**
 * Company profile editing: identity/branding, address & contact, tax & registers,
 * bank details and document defaults.
 */
@Composable
fun CompanySection() {
    // The view model comes from Koin, and its state flow is collected as Compose state, so every
    // emission recomposes the body with the latest draft, errors and feedback.
    val vm = koinViewModel<CompanySectionViewModel>()
    val state by vm.state.collectAsState()
    CompanySectionBody(state, vm)
}

/**
 * Takes the state and view model as parameters instead of resolving them, so it renders exactly
 * the state it is given.
 */
@Composable
internal fun CompanySectionBody(state: CompanySectionState, vm: CompanySectionViewModel) {
    // While the draft is null the whole body, including the feedback line, renders nothing and
    // appears only once the view model supplies a draft.
    val d = state.draft ?: return
    val errors = state.errors

    SettingsCard("Firma") {
        SettingsTextRow(
            label = "Firmenname", value = d.name,
            onValueChange = { v -> vm.edit { it.copy(name = v) } },
            hint = "Kurzname, z. B. für die Seitenleiste", error = errors["name"],
        )
        SettingsTextRow(
            label = "Vollständiger Name", value = d.legalName,
            onValueChange = { v -> vm.edit { it.copy(legalName = v) } },
            hint = "Erscheint auf Rechnungen", error = errors["legalName"],
        )
        SettingsRow("Rechtsform") {
            // The "–" entry stands for an empty legal form in both directions: choosing it stores
            // "", and a blank stored value is shown as "–". The `{ it }` label lambda shows each
            // option text unchanged.
            RdDropdown(
                d.legalForm.ifBlank { "–" },
                listOf("–") + CompanyProfileService.LEGAL_FORMS,
                { v -> vm.edit { it.copy(legalForm = if (v == "–") "" else v) } },
                { it },
                Modifier.width(220.dp),
            )
        }
        SettingsTextRow(
            label = "Inhaber / Ansprechpartner", value = d.ownerContactPerson,
            onValueChange = { v -> vm.edit { it.copy(ownerContactPerson = v) } },
        )
        SettingsRow("Logo", hint = "PNG oder JPG, bis 5 MB", last = true) {
            // Passing `logoVersion` makes the preview re-read the file when the version changes,
            // even if the stored path stays the same.
            LogoPreview(path = d.logoPath, version = state.logoVersion)
            SettingsSecondary("Logo hochladen…", onClick = vm::uploadLogo, icon = "upload")
            // The remove action is offered only while a logo path is set.
            if (d.logoPath != null) SettingsSecondary("Entfernen", onClick = vm::removeLogo)
        }
    }

    SettingsCard("Anschrift & Kontakt") {
        SettingsTextRow(
            label = "Straße und Hausnummer", value = d.street,
            onValueChange = { v -> vm.edit { it.copy(street = v) } },
            error = errors["street"],
        )
        SettingsRow(
            "PLZ / Ort",
        ) {
            // The postal code gets a fixed 110 dp column and the city column takes the remaining
            // width through its weight.
            Column(Modifier.width(110.dp)) {
                RdTextField(d.postalCode, { v -> vm.edit { it.copy(postalCode = v) } }, Modifier.fillMaxWidth(), placeholder = "PLZ")
            }
            Column(Modifier.weight(1f)) {
                RdTextField(d.city, { v -> vm.edit { it.copy(city = v) } }, Modifier.fillMaxWidth(), placeholder = "Ort")
            }
        }
        (errors["postalCode"] ?: errors["city"])?.let { msg ->
            SettingsRow("", last = true) {
                // Only one message is shown, and the postal code's message wins when both fields
                // have errors.
                BasicText(msg, style = RdTheme.typography.caption.copy(color = RdTheme.colors.toneRedFg))
            }
        }
        // Input is uppercased and cut to two characters before it is stored, so typing "deu"
        // stores "DE".
        SettingsTextRow(
            label = "Land", value = d.countryCode,
            onValueChange = { v -> vm.edit { it.copy(countryCode = v.uppercase().take(2)) } },
            hint = "Zwei Buchstaben, z. B. DE",
        )
        SettingsTextRow(
            label = "E-Mail", value = d.email,
            onValueChange = { v -> vm.edit { it.copy(email = v) } }, error = errors["email"],
        )
        SettingsTextRow(label = "Telefon", value = d.phone, onValueChange = { v -> vm.edit { it.copy(phone = v) } })
        SettingsTextRow(label = "Website", value = d.website, onValueChange = { v -> vm.edit { it.copy(website = v) } }, last = true)
    }

    SettingsCard("Steuer & Register") {
        SettingsTextRow(
            label = "Steuernummer", value = d.taxNumber,
            onValueChange = { v -> vm.edit { it.copy(taxNumber = v) } },
            hint = "Änderungen werden protokolliert",
        )
        SettingsTextRow(
            label = "USt-IdNr.", value = d.vatId,
            onValueChange = { v -> vm.edit { it.copy(vatId = v) } },
            hint = "z. B. DE123456789", error = errors["vatId"],
        )
        SettingsTextRow(
            label = "Finanzamt", value = d.taxOffice,
            onValueChange = { v -> vm.edit { it.copy(taxOffice = v) } },
        )
        SettingsTextRow(
            label = "Handelsregister", value = d.commercialRegister,
            onValueChange = { v -> vm.edit { it.copy(commercialRegister = v) } },
            hint = "z. B. Amtsgericht Leipzig, HRB 12345 - erscheint im PDF-Fuß",
            placeholder = "Amtsgericht …, HRB …",
        )
        SettingsTextRow(
            label = "Wirtschafts-IdNr.", value = d.businessId,
            onValueChange = { v -> vm.edit { it.copy(businessId = v) } }, last = true,
        )
    }

    SettingsCard("Bankverbindung") {
        // The IBAN and BIC errors are looked up under the keys "iban" and "bic", which must match
        // the keys the view model puts into `errors`.
        SettingsTextRow(label = "IBAN", value = d.iban, onValueChange = { v -> vm.edit { it.copy(iban = v) } }, error = errors["iban"])
        SettingsTextRow(label = "BIC", value = d.bic, onValueChange = { v -> vm.edit { it.copy(bic = v) } }, error = errors["bic"])
        SettingsTextRow(label = "Bank", value = d.bankName, onValueChange = { v -> vm.edit { it.copy(bankName = v) } }, last = true)
    }

    SettingsCard("Dokumente") {
        SettingsRow(
            "PDF-Vorlage",
            hint = "Aussehen von Rechnungen und Angeboten - alle Vorlagen mit Vorschau unter Nummernkreise & Vorlagen",
        ) {
            // The stored value is a template name from `PDF_TEMPLATES`. The label lambda shows the
            // matching `PdfTemplate` entry's `displayName` and falls back to the raw name when no
            // enum entry has that name.
            RdDropdown(
                d.pdfTemplate, CompanyProfileService.PDF_TEMPLATES,
                { v -> vm.edit { it.copy(pdfTemplate = v) } },
                { name ->
                    PdfTemplate.entries.firstOrNull { it.name == name }?.displayName ?: name
                },
            )
        }
        SettingsRow(
            "Zahlungsziel",
            hint = "Standard für neue Rechnungen",
            last = true,
        ) {
            Column(Modifier.width(120.dp)) {
                // Non-digits are dropped and the first three digits are kept: "12a45" becomes
                // "124", which becomes 124, so at most 999 days can be entered. If no digit
                // remains, `toLongOrNull` yields null and no edit is made, so clearing the field
                // leaves the previous value in the draft.
                RdNumberField(
                    value = d.defaultPaymentTermDays.toString(),
                    onValueChange = { v ->
                        v.filter { it.isDigit() }.take(3).toLongOrNull()?.let { n ->
                            vm.edit { it.copy(defaultPaymentTermDays = n) }
                        }
                    },
                    suffix = "Tage",
                )
            }
            // Unlike the postal code and city message, this error sits inside the same row, next
            // to the field.
            errors["defaultPaymentTermDays"]?.let {
                BasicText(it, style = RdTheme.typography.caption.copy(color = RdTheme.colors.toneRedFg))
            }
        }
        // Save and discard act on the whole draft, covering all cards rather than just this one,
        // and the row receives `state.dirty` to reflect pending edits.
        SettingsSaveRow(dirty = state.dirty, onSave = vm::save, onDiscard = vm::discard)
    }

    // Feedback is placed after all cards, so it is the last element of the section.
    FeedbackLine(state.feedback)
}

/** Resolves and shows the stored company logo; safe when absent or unreadable. */
@Composable
private fun LogoPreview(path: String?, version: Int) {
    val c = RdTheme.colors
    val shape = RoundedCornerShape(8.dp)
    // The bitmap is cached per path and version pair. A missing path, a read exception or an
    // unsupported format (`ImageIO.read` returning null) all produce null, which shows the "Kein
    // Logo" placeholder.
    val bitmap = remember(path, version) {
        path?.let { runCatching { ImageIO.read(File(it))?.toComposeImageBitmap() }.getOrNull() }
    }
    // The frame keeps a fixed 96 × 44 dp size whether or not an image is present.
    Box(
        Modifier.size(96.dp, 44.dp).background(c.subtle, shape).border(BorderStroke(1.dp, c.borderControl), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // The 40 dp-high image uses `ContentScale.Fit`, so the logo keeps its aspect ratio
            // inside the frame.
            Image(
                bitmap = bitmap, contentDescription = "Firmenlogo",
                modifier = Modifier.fillMaxWidth().height(40.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            BasicText("Kein Logo", style = RdTheme.typography.caption.copy(color = c.textFaint))
        }
    }
}
