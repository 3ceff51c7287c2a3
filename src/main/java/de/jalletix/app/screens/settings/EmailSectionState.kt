package de.jalletix.app.screens.settings

import de.jalletix.domain.mail.EmailAccount
import de.jalletix.domain.mail.EmailTemplate
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.numbering.NumberSequenceDocType

/** State of the e-mail settings section. */
internal data class EmailSectionState(
    val saved: EmailAccount = EmailAccount(),
    val account: EmailAccount = EmailAccount(),
    /** Whether a password is already stored. */
    val hasPassword: Boolean = false,
    val password: String = "",
    val testing: Boolean = false,
    val accountFeedback: SettingsFeedback? = null,
    /** Template type currently being edited. */
    val templateType: NumberSequenceDocType = EmailTemplateService.TEMPLATE_TYPES.first(),
    val savedTemplates: Map<NumberSequenceDocType, EmailTemplate> = emptyMap(),
    /** Live (possibly unsaved) edits, keyed by template type — survives switching between types. */
    val templateEdits: Map<NumberSequenceDocType, EmailTemplate> = emptyMap(),
    val templateFeedback: SettingsFeedback? = null,
) {
    /** Whether the account block has unsaved edits, including a typed password. */
    val accountDirty: Boolean get() = account != saved || password.isNotEmpty()

    /** Current edit (or saved) subject/body for the selected [templateType]. */
    val template: EmailTemplate
        get() = templateEdits[templateType] ?: savedTemplates[templateType] ?: EmailTemplate("", "")

    /** Whether the selected type has unsaved template edits. */
    val templateDirty: Boolean
        get() {
            // With no entry in templateEdits the type counts as clean, even when nothing is saved
            // for it, so merely viewing a type never marks it dirty.
            val edit = templateEdits[templateType] ?: return false
            // Typing back to the saved text clears the dirty flag. If no template is saved for
            // this type, any edit counts as dirty, even an empty subject and body, because it is
            // compared with null.
            return edit != savedTemplates[templateType]
        }

    /** Leaves the password itself out; only reports whether one was typed. */
    override fun toString(): String =
        "EmailSectionState(account=${account.address}, hasPassword=$hasPassword, " +
            "passwordTyped=${password.isNotEmpty()}, testing=$testing, templateType=$templateType)"
}
