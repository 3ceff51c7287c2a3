package de.jalletix.app

import de.jalletix.domain.backup.AutoBackupResult
import de.jalletix.domain.backup.BackupScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Close/exit backup: runs [BackupScheduler.runOnClose] on [Dispatchers.IO].
 * Never throws; errors are folded into `Result.failure`.
 */
suspend fun runBackupOnClose(scheduler: BackupScheduler): Result<AutoBackupResult?> =
    withContext(Dispatchers.IO) { runCatching { scheduler.runOnClose() } }
