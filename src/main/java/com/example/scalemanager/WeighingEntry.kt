/*
 * Room entity for one weighing, holding the item, count, weight in grams, shop and user details,
 * and when it was recorded.
 */
package com.example.scalemanager

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Because autoGenerate is set, an id left at 0 gets a new key from Room on insert.
 */
@Entity(tableName = "weighing_entries")
data class WeighingEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val itemName: String,
    val quantity: Int,
    val weightG: Double,
    // Shop details
    val shopName: String,
    val shopAddress: String,
    val shopPhone: String,
    // User details
    val userName: String,
    // Timestamp
    val timestamp: Date
)
