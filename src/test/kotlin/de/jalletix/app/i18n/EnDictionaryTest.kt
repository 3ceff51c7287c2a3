/*
 * Switches the UI language the way Main does: the code is read from the stored preference, its
 * dictionary is loaded, then the language is set. The German sidebar labels then show in English,
 * fall back to the English dictionary for French, and return to German. The I18n object is global,
 * so it is reset after the test.
 */
package de.jalletix.app.i18n

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.app.navigation.SidebarKey
import de.jalletix.app.shell.navSections
import de.jalletix.core.i18n.De
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import de.jalletix.ui.i18n.I18n
import de.jalletix.ui.i18n.Language
import de.jalletix.ui.i18n.tr
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class EnDictionaryTest {

    @AfterTest
    fun reset() {
        // I18n is a process-wide object, so the language and dictionary are reset to German and
        // empty for the tests that follow.
        I18n.language = Language.DE
        I18n.load("")
    }

    /** What Main does when the stored language changes (LanguageDropdown calls prefs.setLanguage). */
    private fun applyLanguage(prefs: AppPreferences) {
        // An unknown code falls back to German.
        val language = Language.fromCode(prefs.language.value)
        // The dictionary is loaded before the language is switched, so no lookup sees the new
        // language with the previous dictionary.
        I18n.load(EnDictionary.load(language))
        I18n.language = language
    }

    @Test
    fun switchingTheLanguageTranslatesTheSidebarAndBack() {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { AppRegistryDatabase.Schema.create(it) }
        val registry = AppRegistryDatabase(
            driver,
            Backup_record.Adapter(InstantAdapter, InstantAdapter),
            Notification.Adapter(InstantAdapter),
            Registered_company.Adapter(InstantAdapter, InstantAdapter),
        )
        val prefs = AppPreferences(registry)
        // The labels come in German from De and serve as the dictionary keys.
        val items = navSections(De).flatMap { it.items }
        val invoices = items.first { it.key == SidebarKey.Invoices }.label
        val settings = items.first { it.key == SidebarKey.Settings }.label

        prefs.setLanguage(Language.EN.code)
        applyLanguage(prefs)
        assertEquals("Invoices", tr(invoices))
        assertEquals("Settings", tr(settings))
        // The second section title also translates.
        assertEquals("SALES", tr(navSections(De)[1].title!!))

        // A language without its own dictionary falls back to en.tsv.
        prefs.setLanguage(Language.FR.code)
        applyLanguage(prefs)
        assertEquals("Invoices", tr(invoices))

        prefs.setLanguage(Language.DE.code)
        applyLanguage(prefs)
        // In German, tr returns the text unchanged.
        assertEquals("Rechnungen", tr(invoices))
    }
}
