/*
 * Builds the website and support card from stored composable lambdas: two settings rows, each
 * given a secondary-action lambda that passes a link to AppLinks.open when clicked.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import de.jalletix.app.about.AppLinks

internal val faqWebsiteRow: @Composable (RowScope.() -> Unit) = {
    SettingsSecondary(
        text = "FAQ auf der Website",
        onClick = { AppLinks.open("https://invoice-app.example/faq") },
        icon = "open_in_new",
    )
}

/**
 * The subject is joined from two literals, so the mail link always carries the same fixed subject.
 */
internal val supportMailRow: @Composable (RowScope.() -> Unit) = {
    SettingsSecondary(
        text = "E-Mail an den Support",
        onClick = {
            AppLinks.open(
                "mailto:support@invoice-app.example?subject=" + "JalleTix",
            )
        },
        icon = "mail",
    )
}

internal val websiteAndSupportCard: @Composable (ColumnScope.() -> Unit) = {
    SettingsRow(
        label = "Website",
        hint = "Weitere Fragen, Anleitungen und Neuigkeiten",
        content = faqWebsiteRow,
    )
    SettingsRow(
        label = "Support",
        hint = "Wir antworten in der Regel innerhalb von 1–2 Werktagen",
        last = true,
        content = supportMailRow,
    )
}
