package de.jalletix.app.screens.onboarding

import kotlinx.coroutines.flow.FlowCollector

/**
 * Local [FlowCollector] for [PreviewKeyFlow]. Emits the preview key for the
 * current state, or `null` off the design step.
 */
internal class PreviewKeyCollector(
    private val downstream: FlowCollector<List<Any?>?>,
    private val viewModel: OnboardingViewModel
) : FlowCollector<OnboardingState> {
    override suspend fun emit(value: OnboardingState) {
        // Step 3 is the design step. Every other step emits null, and repeated states emit again
        // because nothing here deduplicates.
        downstream.emit(if (value.step == 3) viewModel.previewKey(value) else null)
    }
}
