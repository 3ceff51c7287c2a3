/*
 * Supplies German values for the OnboardingStringsSpec properties as fixed literals: the product
 * title and two claim lines, three start options each with a title and subtitle, two footer lines,
 * and messages shown while seeding the demo company or when seeding or company creation fails.
 */
package de.jalletix.app.screens.onboarding

/**
 * German onboarding texts. The object is internal, so OnboardingStrings.kt can select it.
 */
internal object DeOnboardingStrings : OnboardingStringsSpec {

    override val glyphTitle: String = "JalleTix"
    override val claim: String = "Rechnungen & Buchhaltung für Windows und Mac."
    override val claimSecondary: String = "Lokal. Schnell. Ohne Cloud-Zwang."

    /**
     * Each start option is a title and subtitle pair, so keep both in step when a text changes.
     */
    override val optionNewCompanyTitle: String = "Neue Firma anlegen"
    override val optionNewCompanySub: String = "Firmendaten, Steuer und Buchhaltung in wenigen Schritten einrichten"
    override val optionRestoreTitle: String = "Sicherung wiederherstellen"
    override val optionRestoreSub: String = "Eine vorhandene Datensicherung öffnen"
    override val optionDemoTitle: String = "Demo-Firma ansehen"
    override val optionDemoSub: String = "Müller Elektro & Design mit Beispieldaten"

    override val footerDataStaysLocal: String = "Ihre Daten bleiben auf diesem Computer."
    /**
     * The version is a hard-coded literal; nothing here reads it from the build.
     */
    override val footerVersion: String = "Version 1.0.0"

    override val demoSeedingInProgress: String = "Demo-Firma wird eingerichtet …"
    override val demoSeedingFailed: String = "Die Demo-Firma konnte nicht eingerichtet werden."
    /**
     * This message tells the user to check their inputs and try again.
     */
    override val createFailed: String = "Die Firma konnte nicht angelegt werden. Bitte die Eingaben prüfen und erneut versuchen."
}
