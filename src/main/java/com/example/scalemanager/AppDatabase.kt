/*
 * Supplies the app's one Room database, which stores WeighingEntry rows with their Date fields
 * converted through Converters. The companion builds the database on first use and then hands that
 * same instance to every caller.
 */
package com.example.scalemanager

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [WeighingEntry::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun weighingEntryDao(): WeighingEntryDao

    companion object {
        /**
         * Marked volatile so a thread that reads INSTANCE outside the lock sees a write made by
         * another thread.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "weighing_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
