package com.github.cytavel.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The profile store, profile.db (the file ConfigBackupHelper backs up). Room finds the
 * hand-written PrivateDatabase_Impl by name.
 */
abstract class PrivateDatabase : RoomDatabase() {
    companion object {
        const val DB_NAME = "profile.db"

        fun open(context: Context): PrivateDatabase =
            Room.databaseBuilder(context.applicationContext, PrivateDatabase::class.java, DB_NAME)
                .allowMainThreadQueries()
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .build()
    }

    abstract fun profileDao(): Profile.Dao
}
