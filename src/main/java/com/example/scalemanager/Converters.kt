/*
 * Lets Room store a Date as an epoch-millisecond Long and read it back, passing null through
 * unchanged in both directions.
 */
package com.example.scalemanager

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
