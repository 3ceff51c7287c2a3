package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun SalesDocumentEditorScreen(route: Route.SalesDocumentEditor) {
  val viewModel = koinViewModel<SalesEditorViewModel>()
  val navigator: Navigator = koinInject()

  var enlargePreview by remember { mutableStateOf(false) }

  val docType = toDomainDocType(route.type)
  LaunchedEffect(docType, route.id, route.customerId) {
    viewModel.load(docType, route.id, route.customerId)
    // Screenshot hooks open a dialog once right after loading.
    if (SalesScreenshotHooks.openFinalizeModal) {
      // Each flag is cleared before acting so the dialog opens only once.
      SalesScreenshotHooks.openFinalizeModal = false
      viewModel.requestFinalize()
    }
    if (SalesScreenshotHooks.openPdfPreview) {
      SalesScreenshotHooks.openPdfPreview = false
      viewModel.applyPdfPreviewNow()
    }
  }

  val state by viewModel.state.collectAsState()
  val colors = RdTheme.colors
  val spacing = RdTheme.spacing

  val doc = state.document
  // Nothing is shown until the requested document is loaded.
  if (state.loading || doc == null || !viewModel.isLoadedFor(docType, route.id)) {
    return
  }

  // Runs after each composition so the route follows the loaded document: a new editor gets the
  // saved ID, and a non-draft gets its number as label.
  SideEffect {
    val desiredLabel = if (doc.status == SalesDocStatus.DRAFT) null else doc.number
    // Routes pointing at another document are left alone, and replacing only on a difference keeps
    // this from re-firing every composition.
    if ((route.id == null || route.id == doc.id) &&
      (route.id != doc.id || route.displayLabel != desiredLabel)
    ) {
      navigator.replace(
        route.copy(
          id = doc.id,
          displayLabel = desiredLabel,
        ),
      )
    }
  }

  RegisterShortcuts(
    onNew = { navigator.push(Route.SalesDocumentEditor(route.type)) },
    onSave = { viewModel.saveNow() },
    onPdf = { viewModel.requestPdfPreview() },
  )

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .verticalScroll(rememberScrollState())
      .padding(
        start = spacing.pagePaddingSide,
        top = 20.dp,
        end = spacing.pagePaddingSide,
        bottom = spacing.pagePaddingBottom,
      ),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    EditorHeader(state, viewModel, navigator)

    state.message?.let { msg ->
      BasicText(
        text = msg,
        style = RdTheme.typography.small.copy(color = colors.toneRedFg),
      )
      // Keyed on the text, so a different message restarts the 4 s timer.
      LaunchedEffect(msg) {
        delay(4000)
        viewModel.clearMessage()
      }
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
      EditorBody(
        state = state,
        viewModel = viewModel,
        navigator = navigator,
        sideBySide = maxWidth >= EditorSideBySideMin,
        enlargePreview = enlargePreview,
        onToggleEnlargePreview = { enlargePreview = !enlargePreview },
      )
    }
  }

  if (state.showFinalizeModal) {
    FinalizeModal(
      state = state,
      onDismiss = viewModel::dismissFinalizeModal,
      onConfirm = viewModel::confirmFinalize,
    )
  }

  if (state.showPdfPreview) {
    val docForName = state.document
    val baseName = docForName?.number
      ?: docForName?.docType?.name?.lowercase()?.replaceFirstChar { it.uppercase() }?.plus("-Entwurf")
      ?: "Dokument"
    val fileName =
      baseName.replace(Regex("""[\\/:*?"<>|]"""), "_") + ".pdf"
    PdfPreviewDialog(
      pdfBytes = state.pdfBytes,
      onDismiss = {
        viewModel.dismissPdfPreview()
        enlargePreview = false
      },
      suggestedFileName = fileName,
      enlarged = enlargePreview,
    )
  }
}

private val EditorSideBySideMin = 1100.dp
