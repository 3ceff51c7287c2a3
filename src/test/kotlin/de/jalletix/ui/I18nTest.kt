/*
 * Checks tr against the global I18n object: a loaded tab-separated dictionary, the selected
 * language and the optional misses set that records untranslated keys. Because that state is
 * shared, reset restores German, no miss tracking and an empty dictionary after each test.
 */
package de.jalletix.ui

import de.jalletix.ui.i18n.I18n
import de.jalletix.ui.i18n.Language
import de.jalletix.ui.i18n.tr
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {

    @AfterTest
    fun reset() {
        I18n.language = Language.DE
        I18n.misses = null
        I18n.load("")
    }

    @Test
    fun translatesFromTheDictionaryAndFallsBackToGerman() {
        // Lines may end in a plain newline or in carriage return plus newline. A backslash-n
        // escape in key or value becomes a real line break, and an entry with an empty translation
        // counts as missing.
        I18n.load("Speichern\tSave\nAbbrechen\tCancel\r\nZeile\\numbrochen\tLine\\nbroken\nOhne Übersetzung\t\n")
        I18n.misses = sortedSetOf()
        I18n.language = Language.EN
        assertEquals("Save", tr("Speichern"))
        assertEquals("Cancel", tr("Abbrechen"))
        assertEquals("Line\nbroken", tr("Zeile\numbrochen"))
        assertEquals("Ohne Übersetzung", tr("Ohne Übersetzung"))
        assertEquals("Unbekannt", tr("Unbekannt"))
        // Both the empty entry and the unknown key fall back to the source text and are recorded
        // as misses.
        assertEquals(sortedSetOf("Ohne Übersetzung", "Unbekannt"), I18n.misses)
    }

    @Test
    fun germanShowsTheSourceTextEvenWithADictionaryLoaded() {
        // Main loads en.tsv as fallback for German too; German must still show the source text.
        I18n.load("Speichern\tSave\n")
        I18n.misses = sortedSetOf()
        I18n.language = Language.DE
        assertEquals("Speichern", tr("Speichern"))
        assertEquals(emptySet<String>(), I18n.misses?.toSet())
    }
}
