/*
 * Holds an editable template beside its last saved name and body.
 */
package de.jalletix.app.screens.settings

data class TemplateDraft(
    val id: String,
    val kind: String,
    val name: String,
    val body: String,
    val isDefault: Boolean,
    val savedName: String,
    val savedBody: String,
) {
    /**
     * Changes to isDefault alone never count as unsaved.
     */
    val dirty get() = name != savedName || body != savedBody
}
