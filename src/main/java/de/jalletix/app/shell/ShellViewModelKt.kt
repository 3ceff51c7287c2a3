@file:JvmName("ShellViewModelKt")

package de.jalletix.app.shell

/**
 * The preference key holding the sidebar subtitle for [workspaceId]. Namespaced per company so two
 * open companies keep their own subtitle.
 */
internal fun companySubtitleKey(workspaceId: String): String = "company.subtitle.$workspaceId"
