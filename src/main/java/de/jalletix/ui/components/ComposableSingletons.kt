/*
 * Holds composable lambdas as properties of a single object, so each caller gets the same lambda
 * instance each time it reads one. Gallery entries come in pairs: a content lambda that draws one
 * gallery, and a section lambda that passes a title and that content lambda to GallerySection.
 * Further lambdas draw a fixed KPI value and the cells of a table row.
 */
package de.jalletix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

internal object ComposableSingletons {
  val buttonsGalleryContent = @Composable {
    ButtonsGallery()
  }

  /**
   * Each section lambda reads its content property when it runs, so GallerySection receives the
   * shared instance rather than a fresh lambda.
   */
  val buttonsSection = @Composable {
    GallerySection("Buttons", buttonsGalleryContent)
  }

  val chipsGalleryContent = @Composable {
    ChipsGallery()
  }

  val chipsSection = @Composable {
    GallerySection("Chips & Tags", chipsGalleryContent)
  }

  val controlsGalleryContent = @Composable {
    ControlsGallery()
  }

  val controlsSection = @Composable {
    GallerySection("Controls", controlsGalleryContent)
  }

  val fieldsGalleryContent = @Composable {
    FieldsGallery()
  }

  val fieldsSection = @Composable {
    GallerySection("Felder", fieldsGalleryContent)
  }

  val cardsGalleryContent = @Composable {
    CardsGallery()
  }

  val cardsSection = @Composable {
    GallerySection("Karten & KPI", cardsGalleryContent)
  }

  val tableGalleryContent = @Composable {
    TableGallery()
  }

  val tableSection = @Composable {
    GallerySection("Tabelle", tableGalleryContent)
  }

  val feedbackGalleryContent = @Composable {
    FeedbackGallery()
  }

  val feedbackSection = @Composable {
    GallerySection("R\u00fcckmeldungen", feedbackGalleryContent)
  }

  val navigationGalleryContent = @Composable {
    NavigationGallery()
  }

  val navigationSection = @Composable {
    GallerySection("Navigation", navigationGalleryContent)
  }

  val miscGalleryContent = @Composable {
    MiscGallery()
  }

  val miscSection = @Composable {
    GallerySection("Sonstiges", miscGalleryContent)
  }

  /**
   * Typography and colors come from composition locals when the lambda runs, so the text follows
   * the theme wherever it is placed, while the amount shown stays fixed.
   */
  val kpiValueText = @Composable {
    BasicText(
      text = "24.318,55 €",
      style = LocalRdTypography.current.kpiValue.copy(color = LocalRdColors.current.ink),
    )
  }

  /**
   * Each cell lambda takes one Row and draws a single column: number in monospace, customer in
   * medium weight, amount aligned to the end, status as a chip coloured by the row's tone.
   */
  val noCell = @Composable { r: Row ->
    RdCellText(r.no, mono = true)
  }

  val customerCell = @Composable { r: Row ->
    RdCellText(r.customer, weight = FontWeight.Medium)
  }

  val amountCell = @Composable { r: Row ->
    RdCellText(r.amount, align = TextAlign.End)
  }

  val statusCell = @Composable { r: Row ->
    StatusChip(r.status, r.tone)
  }

  // Renders nothing.
    val emptyContent = @Composable {
    }
}
