/*
 * Declares every text the onboarding wizard shows, grouped into welcome-screen texts and demo-data
 * or error messages. The top-level onboardingStrings value picks the German implementation.
 */
package de.jalletix.app.screens.onboarding

interface OnboardingStringsSpec {
    // Welcome
    val glyphTitle: String
    val claim: String
    val claimSecondary: String
    val optionNewCompanyTitle: String
    val optionNewCompanySub: String
    val optionRestoreTitle: String
    val optionRestoreSub: String
    val optionDemoTitle: String
    val optionDemoSub: String
    val footerDataStaysLocal: String
    val footerVersion: String

    // Demo data
    val demoSeedingInProgress: String
    val demoSeedingFailed: String
    val createFailed: String
}
