package de.jalletix.app.screens.onboarding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/** Creates the workspace, or says why it could not. */
internal suspend fun OnboardingViewModel.submitOnboarding(s: OnboardingState) {
    runCatching {
        // Creation does file work, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { createCompany(s) }
    }.onSuccess {
        // Passwords are cleared only on success; a failure keeps them.
        _state.update { it.copy(finished = true, password = "", passwordRepeat = "", submitting = false) }
    }.onFailure { e ->
        // Show the failure's message, or a generic one.
        _state.update { it.copy(submitting = false, error = e.message ?: onboardingStrings.createFailed) }
    }
}
