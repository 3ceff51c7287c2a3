package de.jalletix.app.screens.onboarding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the onboarding state flow to the preview key: null off the design step,
 * else the key computed by the view model.
 */
internal class PreviewKeyFlow(
    private val source: Flow<OnboardingState>,
    private val viewModel: OnboardingViewModel
) : Flow<List<Any?>?> {
    override suspend fun collect(collector: FlowCollector<List<Any?>?>) {
        // Each collect wraps the given collector in a new PreviewKeyCollector and collects source
        // once for that collector.
        source.collect(PreviewKeyCollector(collector, viewModel))
    }
}
