package de.jalletix.app.screens.onboarding

/** Wizard copy. German for now; swap to target another locale here. */
val onboardingStrings: OnboardingStringsSpec = DeOnboardingStrings
