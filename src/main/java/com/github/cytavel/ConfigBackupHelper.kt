/*
 * Backs up the profile and config database files under one key; the paths point from the app's
 * files directory to its databases directory.
 */
package com.github.cytavel

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper

@Deprecated("Only used in API level < 23. For 6.0+, Auto Backup for Apps is used.")
class ConfigBackupHelper : BackupAgentHelper() {
    override fun onCreate() = addHelper("com.github.cytavel.database.profile", FileBackupHelper(this,
            "../databases/profile.db",
            "../databases/config.db"))
}
