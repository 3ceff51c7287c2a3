package de.jalletix.app.screens.onboarding

import de.jalletix.app.screens.documents.PickedFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory queue of the files picked for onboarding imports, one per [OnboardingImport] kind.
 */
class OnboardingImportQueue {
    /**
     * Keys are import kinds, so at most one file is queued per kind.
     */
    private val files = MutableStateFlow<Map<OnboardingImport, PickedFile>>(emptyMap())
    val pending: StateFlow<Map<OnboardingImport, PickedFile>> = files.asStateFlow()

    /**
     * Replaces the whole queue. Kinds absent from map are dropped.
     */
    fun set(map: Map<OnboardingImport, PickedFile>) {
        files.value = map
    }

    /** Returns the file queued for [kind], if any, and removes it from the queue. */
    fun take(kind: OnboardingImport): PickedFile? = files.value[kind]?.also {
        // Assigns a new map, so collectors of pending see the removal. A kind with nothing queued
        // returns null and leaves the queue unchanged.
        files.value = files.value - kind
    }
}
