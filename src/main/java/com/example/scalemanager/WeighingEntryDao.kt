/*
 * Room access to the weighing_entries table: insert, delete one row or all rows, and read entries
 * newest first, optionally limited to a time range.
 */
package com.example.scalemanager

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface WeighingEntryDao {
    /**
     * IGNORE skips a row whose primary key already exists instead of throwing, so a repeated
     * nonzero id is silently dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: WeighingEntry)

    @Delete
    suspend fun delete(entry: WeighingEntry)

    @Query("SELECT * FROM weighing_entries ORDER BY timestamp DESC")
    suspend fun getAllEntries(): List<WeighingEntry>

    /**
     * BETWEEN includes both startDate and endDate.
     */
    @Query("SELECT * FROM weighing_entries WHERE timestamp BETWEEN :startDate AND :endDate ORDER BY timestamp DESC")
    suspend fun getEntriesBetweenDates(startDate: Date, endDate: Date): List<WeighingEntry>

    /**
     * Clears the whole table, while delete removes only the row matching an entry's primary key.
     */
    @Query("DELETE FROM weighing_entries")
    suspend fun deleteAll()
}
