package de.jalletix.app.screens.onboarding

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.util.AppDispatchers
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.BackupSettingsService
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.pdf.PdfTemplate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/** State holder for the company setup wizard. */
class OnboardingViewModel(
    private val workspaceService: CompanyWorkspaceService,
    private val session: CompanySession,
    private val keyStore: BackupKeyStore,
    private val backupSettings: BackupSettingsService,
    private val importQueue: OnboardingImportQueue,
    private val demoSeeder: DemoSeeder,
    /** Preview renderer; without it no previews are rendered. */
    private val invoicePreview: OnboardingInvoicePreview? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    // Vorschau der laufenden Rechnung (PDF) und ihre gerenderte erste Seite.
    data class Preview(val pdf: ByteArray, val image: ImageBitmap)

    private val _preview = MutableStateFlow<Preview?>(null)
    val preview: StateFlow<Preview?> = _preview.asStateFlow()

    // Gerenderte Miniaturen, je Vorlage.
    private val _designThumbs = MutableStateFlow<Map<PdfTemplate, ImageBitmap>>(emptyMap())
    val designThumbs: StateFlow<Map<PdfTemplate, ImageBitmap>> = _designThumbs.asStateFlow()

    /// Titel und PDF des vergrößert angezeigten Dokuments, oder `null`.
    private val _enlarged = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val enlarged: StateFlow<Pair<String, ByteArray>?> = _enlarged.asStateFlow()

    // Renders the invoice preview and the design thumbnails whenever the relevant input changes.
    init {
        val renderer = invoicePreview
        if (renderer != null) {
            viewModelScope.launch {
                // Only fields in previewKey trigger a render, so step changes, errors and import
                // picks do not. collectLatest cancels a render still running when the key changes
                // again.
                state.map { previewKey(it) }.distinctUntilChanged().collectLatest {
                    // Reads the whole current state rather than the key, so the renderer gets
                    // every field, not just the keyed ones.
                    val s = _state.value
                    val rendered = withContext(AppDispatchers.io) {
                        // The preview is rendered at 110 dpi; the design thumbnails use 36 dpi.
                        // A failed render leaves the previous preview in place.
                        runCatching {
                            renderer.render(s)?.let { bytes -> Preview(bytes, firstPage(bytes, 110f)) }
                        }.getOrNull()
                    } ?: return@collectLatest
                    _preview.value = rendered
                }
            }
            viewModelScope.launch {
                state.map { previewKey(it) }.distinctUntilChanged().collectLatest {
                    val s = _state.value
                    _designThumbs.value = withContext(AppDispatchers.io) {
                        // Templates whose render returns null are left out of the map, so the UI
                        // must handle a missing thumbnail.
                        PdfTemplate.entries.mapNotNull { t ->
                            renderDesignBytes(renderer, s, t)?.let { bytes -> runCatching { t to firstPage(bytes, 36f) }.getOrNull() }
                        }.toMap()
                    }
                }
            }
        }
    }

    /** Schlüssel der Daten, die in die Vorschau-Rechnung fließen. */
    private fun previewKey(s: OnboardingState): List<Any?> = listOf(
        s.name, s.legalFormIndex, s.owner, s.street, s.zip, s.city, s.email, s.phone, s.kleinunternehmer,
        s.taxNumber, s.vatId, s.iban, s.bic, s.bank, s.termIndex, s.prefix, s.logoPath,
    )

    /** First page of a rendered PDF as a bitmap for the preview. */
    private fun firstPage(bytes: ByteArray, dpi: Float): ImageBitmap =
        Loader.loadPDF(bytes).use { PDFRenderer(it).renderImageWithDPI(0, dpi).toComposeImageBitmap() }

    /** Die aktuelle Vorschau vergrößert anzeigen. */
    fun enlargePreview() {
        _preview.value?.let { _enlarged.value = "Vorschau Ihrer Rechnung" to it.pdf }
    }

    /** Die Vorlage vergrößern, ausgefüllt mit Ihren eingegebenen Daten. Frisch gerendert,
     *  nicht aus dem Cache. */
    fun enlargeDesign(t: PdfTemplate) {
        val renderer = invoicePreview ?: return
        val s = _state.value
        // The state is captured before launching, so the enlarged design shows the data as it was
        // at the click. A null render shows nothing.
        viewModelScope.launch {
            val bytes = withContext(AppDispatchers.io) { renderDesignBytes(renderer, s, t) }
                ?: return@launch
            _enlarged.value = "Vorlage ${t.displayName}" to bytes
        }
    }

    fun closeEnlarged() { _enlarged.value = null }

    fun startAt(step: Int) {
        // A finished wizard is reset first, so a later start begins from a fresh state.
        if (_state.value.done) _state.value = OnboardingState()
        // The jump only happens from the first step, so an onboarding already in progress keeps
        // its position. maxStep is raised so goTo can reach the skipped steps.
        if (_state.value.step == 0 && step > 0) {
            _state.update { it.copy(step = step, maxStep = maxOf(it.maxStep, step)) }
        }
    }

    /** Applies [transform] to the state and clears any previous error. */
    fun update(transform: OnboardingState.() -> OnboardingState) {
        // Every edit clears the shown error, including logo picks made through pickLogo.
        _state.update { it.transform().copy(error = null) }
    }

    /** Validates [file] as a company logo and stores its absolute path — or clears the
     *  logo and sets [OnboardingState.logoError] when validation fails. */
    fun pickLogo(file: File) {
        val problem = CompanyProfileService.validateLogo(file)
        update {
            if (problem == null) copy(logoPath = file.absolutePath, logoError = null)
            else copy(logoPath = null, logoError = problem)
        }
    }

    fun goTo(step: Int) = _state.update {
        // Only steps already reached can be visited, and never while a submission is running.
        if (step <= it.maxStep && !it.submitting) it.copy(step = step, showErrors = false) else it
    }

    /**
     * maxStep is left unchanged, so the user can move forward again with goTo.
     */
    fun back() = _state.update { if (it.step > 0) it.copy(step = it.step - 1) else it }

    /** Resets the wizard unless a submission is running. */
    fun cancel() {
        if (!_state.value.submitting) _state.value = OnboardingState()
    }

    fun hasOpenCompany(): Boolean = session.current.value != null

    fun next() {
        val s = _state.value
        // The submitting check stops a second submit from a repeated click.
        if (!s.canProceed() || s.submitting) return
        // Step 5 is the last step. next() on it submits instead of advancing.
        if (s.step < 5) {
            _state.update { it.copy(step = it.step + 1, maxStep = maxOf(it.maxStep, it.step + 1)) }
        } else {
            submit()
        }
    }

    /** Skips the import step: drops any picked files and jumps to the final step. */
    fun skipImports() = _state.update { it.copy(step = 5, maxStep = maxOf(it.maxStep, 5), imports = emptyMap()) }

    fun toggleImport(kind: OnboardingImport, file: PickedFile?) = _state.update {
        // A null file removes the entry for that kind; a file replaces any earlier one.
        if (file == null) it.copy(imports = it.imports - kind) else it.copy(imports = it.imports + (kind to file))
    }

    /** Records the chosen backup [target]; for drives, keeps the previous folder when
     *  [folder] is null, and ignores the pick when there is no folder at all. */
    fun chooseBackupFolder(target: BackupTarget, folder: File?) {
        _state.update {
            when (target) {
                // This computer needs no folder. Stored drive folders are kept, so switching back
                // restores them.
                BackupTarget.ThisComputer -> it.copy(backupTarget = target)
                BackupTarget.ExternalDrive -> if (folder == null && it.externalFolder == null) {
                    it
                } else {
                    it.copy(backupTarget = target, externalFolder = folder?.absolutePath ?: it.externalFolder)
                }
                BackupTarget.NetworkDrive -> if (folder == null && it.networkFolder == null) {
                    it
                } else {
                    it.copy(backupTarget = target, networkFolder = folder?.absolutePath ?: it.networkFolder)
                }
            }
        }
    }

    /** Seeds the demo company off the main thread; calls [onReady] on success,
     *  otherwise shows the error. */
    fun openDemo(onReady: () -> Unit) {
        // The seedingDemo flag guards against starting a second seed while one is running.
        if (_state.value.seedingDemo) return
        _state.update { it.copy(seedingDemo = true, error = null) }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { demoSeeder.seed() }
            }
            result.onSuccess {
                _state.update { it.copy(seedingDemo = false) }
                // onReady runs only after the flag is cleared, so the wizard is not left in the
                // seeding state.
                onReady()
            }.onFailure { e ->
                _state.update {
                    it.copy(seedingDemo = false, error = e.message ?: onboardingStrings.demoSeedingFailed)
                }
            }
        }
    }

    /** The suggested external-drive location. */
    fun defaultBackupFolder(): File =
        File(System.getProperty("user.home"), "Documents/JalleTix/Sicherungen")

    private fun submit() {
        // The snapshot is taken before submitting is set, and that snapshot is what gets
        // submitted.
        val s = _state.value
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            submitOnboarding(s)
        }
    }

    /** Renders [t] filled with [s]; null when rendering fails. */
    private fun renderDesignBytes(renderer: OnboardingInvoicePreview, s: OnboardingState, t: PdfTemplate): ByteArray? =
        runCatching { renderer.render(s, t) }.getOrNull()

    /** Creates the workspace, or says why it could not. */
    private suspend fun submitOnboarding(s: OnboardingState) {
        runCatching {
            // Creation does file work, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { createCompany(s) }
        }.onSuccess {
            // Passwords are cleared only on success; a failure keeps them.
            _state.update { it.copy(done = true, password = "", password2 = "", submitting = false) }
        }.onFailure { e ->
            // Show the failure's message, or a generic one.
            _state.update { it.copy(submitting = false, error = e.message ?: onboardingStrings.createFailed) }
        }
    }

    /** Creates the workspace and stores what the Erstlauf asked for. */
    private suspend fun createCompany(s: OnboardingState) {
        // Blank optional fields become null. The VAT ID is dropped under Kleinunternehmer even if
        // entered, and the IBAN loses only spaces, e.g. "AB12 34" becomes "AB1234".
        val handle = workspaceService.create(
            NewCompanyRequest(
                name = s.name.trim(),
                legalName = s.name.trim(),
                legalForm = s.legalForm,
                ownerContactPerson = s.owner.trim().ifBlank { null },
                street = s.street.trim(),
                postalCode = s.zip.trim(),
                city = s.city.trim(),
                email = s.email.trim().ifBlank { null },
                phone = s.phone.trim().ifBlank { null },
                taxNumber = s.taxNumber.trim().ifBlank { null },
                vatId = s.vatId.trim().takeIf { it.isNotBlank() && !s.kleinunternehmer },
                iban = s.iban.filter { it != ' ' }.ifBlank { null },
                bic = s.bic.trim().ifBlank { null },
                bankName = s.bank.trim().ifBlank { null },
                logoPath = s.logoPath,
                pdfTemplate = s.pdfTemplate.name,
                chartOfAccounts = s.chart,
                accountingMode = if (s.doubleEntry) "BILANZ" else "EUER",
                vatLiable = !s.kleinunternehmer,
                kleinunternehmer = s.kleinunternehmer,
                vatPeriodBasis = if (s.istVersteuerung) "IST" else "SOLL",
                defaultPaymentTermDays = s.paymentTermDays.toLong(),
                defaultInvoicePrefix = s.prefix.trim(),
                taxAdviserName = s.adviser.trim().ifBlank { null },
            ),
        )
        session.adopt(handle)
        // The backup password goes into the key store.
        keyStore.storePassword(s.password.toCharArray())

        val folder = when (s.backupTarget) {
            // Default backup folder, created if missing.
            BackupTarget.ThisComputer -> defaultBackupFolder().apply { mkdirs() }.absolutePath
            // Unlike ThisComputer, these folders are not created; an unset one is saved as an empty
            // string.
            BackupTarget.ExternalDrive -> s.externalFolder.orEmpty()
            BackupTarget.NetworkDrive -> s.networkFolder.orEmpty()
        }
        // Loading first and copying keeps every other saved backup setting as it was.
        val backup = backupSettings.load()
        backupSettings.save(backup.copy(
            onClose = s.autoBackup,
            interval = if (s.autoBackup) "DAILY" else "OFF",
            folder = folder,
        ))

        // Imports are queued, not run here.
        importQueue.set(s.imports)
    }
}

// ---------------------------------------------------------------------------
// Constants
// ---------------------------------------------------------------------------

val LEGAL_FORMS: List<Pair<String, String>> = listOf(
    "Einzelunt." to "Einzelunternehmen",
    "Freiberuf" to "Freiberufler",
    "GbR" to "GbR",
    "UG" to "UG (haftungsbeschränkt)",
    "GmbH" to "GmbH",
)

val PAYMENT_TERMS: List<Int> = listOf(7, 14, 30)

/**
 * Being const, this value is inlined wherever it is used, so dependent modules must recompile
 * after any change.
 */
const val ONBOARDING_STEP_COUNT = 6
