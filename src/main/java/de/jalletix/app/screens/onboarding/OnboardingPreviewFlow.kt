package de.jalletix.app.screens.onboarding

import de.jalletix.pdf.PdfTemplate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Emits the preview key together with the selected PDF template, only when it changes. */
private fun OnboardingViewModel.previewFlow(): Flow<Pair<List<Any?>, PdfTemplate>> =
    _state
        .map { Pair(previewKey(it), it.pdfTemplate) }
        .distinctUntilChanged()
