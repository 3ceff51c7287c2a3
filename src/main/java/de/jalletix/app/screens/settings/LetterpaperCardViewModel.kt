/*
 * Backs the letterpaper settings card. It imports a first or follow document, edits the
 * content-area bounds, toggles print options, removes the paper and renders a preview. Every write
 * runs on the io dispatcher while holding the `saves` mutex. Most writes are followed by `reload`,
 * which re-reads settings, the address-window warning and detection into `_state` and then renders
 * the preview. `renderPreview` cancels the previous job, renders at most two pages with PDFBox and
 * publishes them only while its job is still active. The UI observes `state` and sees no other
 * channel.
 */
package de.jalletix.app.screens.settings

import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.Outcome
import de.jalletix.domain.letterpaper.FollowMode
import de.jalletix.domain.letterpaper.LetterpaperImport
import de.jalletix.domain.letterpaper.LetterpaperService
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.pdf.PdfContentArea

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Briefpapier: Import (erstes / Folge-Dokument), Grenzen ziehen,
 * Entfernen und Vorschau. Alle Mutationen laufen über den
 * [LetterpaperService].
 */
class LetterpaperCardViewModel(
    private val service: LetterpaperService,
    private val export: SalesExportUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(LetterpaperState())
    val state: StateFlow<LetterpaperState> = _state.asStateFlow()
    private var previewJob: Job? = null

    /** Serialisiert alle Schreibzugriffe auf den [LetterpaperService]. */
    private val saves = Mutex()

    init {
        reload()
    }

    private fun reload(
        notes: List<String> = emptyList(),
        feedback: SettingsFeedback? = null,
    ) {
        // Without a company the state keeps its defaults and no preview is rendered.
        if (!service.hasCompany) return
        viewModelScope.launch(AppDispatchers.io) {
            // A failed or null settings read aborts the whole reload and leaves the previous state
            // untouched.
            val settings = runCatching { service.settings() }.getOrNull() ?: return@launch
            // Only computed while the paper is active; a failing check counts as no warning.
            val warning = settings.active &&
                runCatching { service.artworkInAddressWindow(settings) }.getOrDefault(false)
            // Erkennung nur bei aktivem Papier; bei Lesefehler keine Erkennung.
            val detection =
                if (settings.active) runCatching { service.detect(settings) }.getOrNull() else null
            // Notes and feedback are replaced, not merged, so a plain `reload()` clears earlier
            // import notes and messages.
            _state.update {
                it.copy(
                    settings = settings,
                    addressWindowTouched = warning,
                    notes = notes,
                    detection = detection,
                    feedback = feedback,
                )
            }
            // Runs after the update, so `renderPreview` reads the freshly loaded settings.
            renderPreview(0)
        }
    }

    /**
     * Erstes Dokument als Briefpapier übernehmen.
     */
    fun importFirst(file: File) = import {
        service.importFirst(file)
    }

    /**
     * Folge-Dokument übernehmen.
     */
    fun importFollow(file: File) = import {
        service.importFollow(file)
    }

    /**
     * `op` runs under the mutex. Success reloads with the import's notes and a confirmation;
     * failure changes only the feedback and keeps the current settings.
     */
    private fun import(op: () -> Outcome<LetterpaperImport>) {
        viewModelScope.launch(AppDispatchers.io) {
            when (val outcome = saves.withLock { op() }) {
                is Outcome.Success -> reload(
                    notes = outcome.value.notes,
                    feedback = SettingsFeedback("Briefpapier übernommen."),
                )

                is Outcome.Failure -> _state.update {
                    it.copy(feedback = outcome.error.asFeedback())
                }
            }
        }
    }

    /**
     * Entfernen-Klick aus der UI. Bei individuellem Layout zuerst
     * nachfragen, ob das Layout mit zurückgesetzt werden soll. Ohne
     * individuelles Layout direkt entfernen.
     */
    fun askRemove() {
        viewModelScope.launch(AppDispatchers.io) {
            // A failing lookup is treated as "no custom layout", so the paper is removed at once
            // without the dialog.
            val custom = runCatching { service.hasCustomLayout() }.getOrDefault(false)
            if (custom) {
                _state.update {
                    // The reset checkbox starts checked each time the dialog opens.
                    it.copy(confirmRemove = true, resetLayoutOnRemove = true, hasCustomLayout = true)
                }
            } else {
                remove(resetLayout = false)
            }
        }
    }

    /** Checkbox im Entfernen-Dialog: Layout mit zurücksetzen ja/nein. */
    fun setResetLayoutOnRemove(reset: Boolean) {
        _state.update { it.copy(resetLayoutOnRemove = reset) }
    }

    fun cancelRemove() {
        _state.update { it.copy(confirmRemove = false) }
    }

    /**
     * Uses the checkbox value as it stands at the moment of the click.
     */
    fun confirmRemove() = remove(resetLayout = _state.value.resetLayoutOnRemove)

    /**
     * Entfernen: Papier weg, danach gilt wieder das Standarddesign. Das
     * Layout wird nur bei [resetLayout] mit zurückgesetzt.
     */
    fun remove(resetLayout: Boolean = false) {
        // The dialog closes at once, before the asynchronous removal has run.
        _state.update { it.copy(confirmRemove = false) }
        viewModelScope.launch(AppDispatchers.io) {
            saves.withLock { service.remove(resetLayout) }
            // The reload renders the preview, which clears the pages once settings are no longer
            // active.
            reload(
                feedback = SettingsFeedback(
                    if (resetLayout) {
                        "Briefpapier entfernt, Layout auf Design-Standard " +
                                "zurückgesetzt. Es gilt wieder das Standarddesign."
                    } else {
                        "Briefpapier entfernt. Es gilt wieder das Standarddesign."
                    },
                ),
            )
        }
    }

    fun setFollowMode(mode: FollowMode) = save {
        service.setFollowMode(mode)
    }

    fun setMandatoryFooter(print: Boolean) {
        viewModelScope.launch(AppDispatchers.io) {
            // A false result means nothing was written. The state is then not reloaded, and only
            // error feedback is shown.
            val written = saves.withLock { service.setMandatoryFooter(print) }
            if (!written) {
                _state.update {
                    it.copy(
                        feedback = SettingsFeedback(
                            "Bitte zuerst bestätigen, dass Ihr " +
                                    "Briefpapier die Pflichtangaben enthält.",
                            error = true,
                        ),
                    )
                }
            } else {
                reload()
            }
        }
    }

    fun setMandatoryOnLetterhead(confirmed: Boolean) = save {
        service.setMandatoryOnLetterhead(confirmed)
    }

    fun setShowReturnLine(show: Boolean) = save {
        service.setShowReturnLine(show)
    }

    /**
     * Grenzen ändern: ohne [persist] nur im Speicher, die Vorschau wird
     * dann um 150 ms verzögert statt pro Bewegung neu gerendert.
     */
    fun setArea(area: PdfContentArea, persist: Boolean = true) {
        // Normalizing first lets two raw areas that normalize to the same value compare equal.
        val normalized = LetterpaperService.normalize(area)
        // A non-persisting call with an unchanged area returns early without rendering. Persisting
        // calls always write, even when nothing changed.
        if (normalized == _state.value.settings.area && !persist) return
        _state.update {
            it.copy(settings = it.settings.copy(area = normalized), feedback = null)
        }
        if (persist) {
            viewModelScope.launch(AppDispatchers.io) {
                // The write is not followed by a reload, because `_state` already holds the new
                // area.
                saves.withLock { service.setArea(normalized) }
            }
        }
        // Example: drag events every 16 ms with `persist = false` each cancel the pending job
        // within its 150 ms wait. Only the last event renders, 150 ms after movement stops, and a
        // final persisting call renders at once.
        renderPreview(delayMs = if (persist) 0 else 150)
    }

    /** Grenzen auf den Standardbereich zurücksetzen. */
    fun resetArea() = setArea(PdfContentArea())

    /**
     * Vorschau: höchstens die ersten zwei Seiten der Beispielausgabe mit
     * Briefpapier und Grenzen rendern.
     */
    @Synchronized
    private fun renderPreview(delayMs: Long) {
        previewJob?.cancel()
        val settings = _state.value.settings
        // For inactive paper the pages are cleared synchronously, and no job is launched.
        if (!settings.active) {
            _state.update { it.copy(pages = emptyList()) }
            return
        }
        previewJob = viewModelScope.launch(AppDispatchers.io) {
            if (delayMs > 0) delay(delayMs)
            val pages = runCatching {
                // `settings` was captured before the launch, so later state changes do not affect
                // this render.
                val bytes = export.renderLetterpaperPreview(settings)
                Loader.loadPDF(bytes).use { doc ->
                    val renderer = PDFRenderer(doc)
                    (0 until minOf(2, doc.numberOfPages)).map { i ->
                        renderer.renderImageWithDPI(i, 96f).toComposeImageBitmap()
                    }
                }
            }.getOrDefault(emptyList())
            // This shares the lock with `renderPreview`. Once a newer call has cancelled this job
            // there, the `isActive` check fails, so a superseded render cannot overwrite newer
            // pages.
            synchronized(this@LetterpaperCardViewModel) {
                if (isActive) _state.update { it.copy(pages = pages) }
            }
        }
    }

    /**
     * Shared path for simple setters. It calls `op` on the service under the mutex, then reloads
     * the full state.
     */
    private fun save(op: LetterpaperService.() -> Unit) {
        viewModelScope.launch(AppDispatchers.io) {
            saves.withLock { service.op() }
            reload()
        }
    }
}
