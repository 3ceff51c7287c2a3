package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.theme.RdTheme

@Composable
private fun MiscGallery() {
    // Top alignment keeps the smaller avatar and keycap level with the top of the 160dp preview.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar("ME")
        // The keycap text comes from the platform theme, so it follows whichever shortcut the
        // platform defines.
        Kbd(RdTheme.platform.shortcuts.search)
        DocumentPreview(
            Modifier.heightDp(160),
            active = true,
        ) {
            // A miniature invoice preview standing in for a page.
            Column(Modifier.padding(12.dp)) {
                Text("RECHNUNG", fontSize = 8.sp, fontWeight = FontWeight.Bold)
                // Six 3dp bars, each with 4dp top padding, add 6 × (4 + 3) = 42dp below the
                // heading.
                repeat(6) { Box(Modifier.padding(top = 4.dp).height(3.dp).fillMaxWidth().background(Color(0xFFDDDDDD))) }
            }
        }
    }
}

private fun Modifier.widthDp(value: Int): Modifier = width(value.dp)

private fun Modifier.heightDp(value: Int): Modifier = height(value.dp)

/**
 * Writing to these MutableState holders makes Compose recompose every composable that reads the
 * value.
 */
private fun chipsSelected(selected: MutableState<Boolean>): Boolean = selected.value

private fun setChipsSelected(selected: MutableState<Boolean>, z: Boolean) {
    selected.value = z
}

private fun controlsSeg(seg: MutableState<String>): String = seg.value

private fun setControlsSeg(seg: MutableState<String>, s: String) {
    seg.value = s
}

private fun controlsTab(tab: MutableState<String>): String = tab.value

private fun setControlsTab(tab: MutableState<String>, s: String) {
    tab.value = s
}

private fun fieldsText(text: MutableState<String>): String = text.value

private fun setFieldsText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun fieldsMoney(money: MutableState<String>): String = money.value

private fun setFieldsMoney(money: MutableState<String>, s: String) {
    money.value = s
}

private fun fieldsDate(date: MutableState<String>): String = date.value

private fun setFieldsDate(date: MutableState<String>, s: String) {
    date.value = s
}

private fun fieldsSearch(search: MutableState<String>): String = search.value

private fun setFieldsSearch(search: MutableState<String>, s: String) {
    search.value = s
}

private fun fieldsToggle(toggle: MutableState<Boolean>): Boolean = toggle.value

private fun setFieldsToggle(toggle: MutableState<Boolean>, z: Boolean) {
    toggle.value = z
}

private fun fieldsChecked(checked: MutableState<Boolean>): Boolean = checked.value

private fun setFieldsChecked(checked: MutableState<Boolean>, z: Boolean) {
    checked.value = z
}

private fun addGallerySections(lazyColumn: LazyListScope) = with(lazyColumn) {
    val sections = gallerySections()
    // With no key, each section is keyed by its index, so reordering or inserting sections shifts
    // remembered state onto whichever section lands at that position.
    items(items = sections, key = null) { section ->
        section()
    }
}

/**
 * Each handler stores the value unchanged, with no trimming or validation.
 */
private fun onControlsSegChange(seg: MutableState<String>, it: String) { setControlsSeg(seg, it) }

private fun controlsSegKey(it: String): String = it

private fun onControlsTabChange(tab: MutableState<String>, it: String) { setControlsTab(tab, it) }

private fun onFieldsTextChange(text: MutableState<String>, it: String) { setFieldsText(text, it) }

/**
 * Money is stored as the raw typed string and never parsed, so input like "12,50" is kept exactly
 * as entered.
 */
private fun onFieldsMoneyChange(money: MutableState<String>, it: String) { setFieldsMoney(money, it) }

private fun onFieldsDateChange(date: MutableState<String>, it: String) { setFieldsDate(date, it) }

private fun onFieldsSearchChange(search: MutableState<String>, it: String) { setFieldsSearch(search, it) }

private fun onFieldsToggleChange(toggle: MutableState<Boolean>, it: Boolean) { setFieldsToggle(toggle, it) }

private fun onFieldsCheckedChange(checked: MutableState<Boolean>, it: Boolean) { setFieldsChecked(checked, it) }

private fun tableRowNo(it: Row): Any = it.no
