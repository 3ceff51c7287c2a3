package de.jalletix.app.screens.onboarding

/**
 * Seeds the demo data and returns the seeder's result.
 */
internal class OpenDemoSeeder(private val viewModel: OnboardingViewModel) {
    /**
     * Errors from seed() propagate to the caller, unlike EnlargeDesignBytes, which swallows them.
     */
    suspend operator fun invoke(): String = viewModel.demoSeeder.seed()
}
