/*
 * Bundles an opened company's id, database, workspace paths, loaded company record and optional
 * settings into one immutable value.
 */
package de.jalletix.domain.session

import app.cash.sqldelight.db.SqlDriver

import de.jalletix.data.Company
import de.jalletix.data.Company_settings
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.data.workspace.WorkspacePaths

/**
 * workspaceId defaults to companyId, and driver may be null, in which case SidebarBadgeService
 * returns only zero counts.
 */
data class OpenCompany(
    val companyId: String,
    val database: JalleTixDatabase,
    val paths: WorkspacePaths,
    val company: Company,
    val settings: Company_settings?,
    val transactionRunner: TransactionRunner = TransactionRunner,
    val workspaceId: String = companyId,
    val driver: SqlDriver? = null,
)
