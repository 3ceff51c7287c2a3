/*
 * Draws one row of the units list: the unit's name and code, plus a delete button when the row
 * allows it. Only custom units get an editable name. The edit is held in a per-row draft and sent
 * to the view model only when the check button is pressed, so typing alone never changes the unit.
 * Rename and delete both pass the unit id to the view model, which carries out the change.
 */
package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.catalog.CatalogUnitRow
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/** Row content of the units list `items()` call. */
class UnitsDialogItemContent(
  private val items: List<CatalogUnitRow>,
  private val viewModel: ItemsViewModel,
  private val typography: RdTypography,
  private val colors: RdColors,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val row = items[index]
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column {
        // Custom units are renamed inline; standard units are read-only.
        if (row.unit.isCustom) {
          // Keyed on id and name, so the draft resets to the stored name when the row shows
          // another unit or a rename updates the name.
          var draft by remember(row.unit.id, row.unit.name) { mutableStateOf(row.unit.name) }
          Row(verticalAlignment = Alignment.CenterVertically) {
            RdTextField(draft, { draft = it }, Modifier.width(180.dp))
            // The check appears only for a non-blank draft that differs from the current name, so
            // "kg " against "kg" still shows it.
            if (draft.isNotBlank() && draft != row.unit.name) {
              RdIconButton(icon = "check", onClick = { viewModel.renameUnit(row.unit.id, draft) }, contentDescription = "Einheit umbenennen")
            }
          }
        } else {
          BasicText(text = row.unit.name, style = typography.body.copy(color = colors.ink))
        }
        BasicText(text = row.unit.code, style = typography.caption.copy(color = colors.muted))
      }
      // Whether deletion is allowed comes from the row data, not from whether the unit is custom.
      if (row.canDelete) {
        RdIconButton(
          icon = "delete",
          onClick = { viewModel.deleteUnit(row.unit.id) },
          contentDescription = "Einheit löschen",
        )
      }
    }
  }
}
