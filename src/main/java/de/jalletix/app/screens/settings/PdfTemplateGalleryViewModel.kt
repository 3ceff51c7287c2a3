package de.jalletix.app.screens.settings

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.pdf.PdfTemplate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Galerie der PDF-Vorlagen.
 *
 * Rendert jede Beleg-Vorlage zu einer Vorschau-Bildkarte; [refresh] rendert
 * alle Vorlagen neu.
 */
class PdfTemplateGalleryViewModel(
    private val export: SalesExportUseCase,
) : ViewModel() {

    private val _thumbs = MutableStateFlow<Map<PdfTemplate, ImageBitmap>>(emptyMap())
    val thumbs: StateFlow<Map<PdfTemplate, ImageBitmap>> = _thumbs.asStateFlow()
    /**
     * Written from IO coroutines in both enlarge and refresh, hence a concurrent map; it keeps the
     * raw PDF bytes so enlarge can reuse them.
     */
    private val pdfs = ConcurrentHashMap<PdfTemplate, ByteArray>()

    private val _enlarged = MutableStateFlow<Pair<PdfTemplate, ByteArray>?>(null)
    val enlarged: StateFlow<Pair<PdfTemplate, ByteArray>?> = _enlarged.asStateFlow()

    init {
        refresh()
    }

    /** Vorschau groß anzeigen — aus dem Cache oder frisch gerendert. */
    fun enlarge(t: PdfTemplate) {
        val data = pdfs[t]
        if (data != null) _enlarged.value = t to data
        else viewModelScope.launch(AppDispatchers.io) {
            // Noch nicht im Cache: erst beim Anklicken rendern.
            val fresh = runCatching { export.renderTemplatePreview(t) }.getOrNull()
            // A failed render leaves the current enlarged view unchanged.
            if (fresh != null) {
                pdfs[t] = fresh
                _enlarged.value = t to fresh
            }
        }
    }

    fun closeEnlarged() { _enlarged.value = null }

    fun refresh() {
        // Only the byte cache is dropped; existing thumbnails stay visible and are overwritten one
        // by one as renders finish.
        pdfs.clear()
        viewModelScope.launch(AppDispatchers.io) {
            // Jede Vorlage einzeln rendern und sofort publizieren: die Galerie
            // wächst Karte für Karte, ein Fehlschlag reißt nicht alles.
            for (t in PdfTemplate.entries) {
                runCatching {
                    // The bytes are cached before rasterising, so a template whose bitmap fails
                    // can still be enlarged.
                    val data = export.renderTemplatePreview(t); pdfs[t] = data
                    Loader.loadPDF(data).use { pdf ->
                        PDFRenderer(pdf).renderImageWithDPI(0, 90f).toComposeImageBitmap()
                    }
                }.getOrNull()?.let { bmp ->
                    _thumbs.update { it + (t to bmp) }
                }
            }
        }
    }
}
