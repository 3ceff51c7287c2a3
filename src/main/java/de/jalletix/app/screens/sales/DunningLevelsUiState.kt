package de.jalletix.app.screens.sales

import de.jalletix.data.Dunning_level_config

/** The dunning levels dialog: one editable draft per stored level, and the save error. */
data class DunningLevelsUiState(
    val levels: List<DunningLevelDraft> = emptyList(),
    val error: String? = null,
)

/** A level as edited: the stored config, and the name, fee and days as typed. */
data class DunningLevelDraft(
    val config: Dunning_level_config,
    val name: String,
    val fee: String,
    val days: String,
)
