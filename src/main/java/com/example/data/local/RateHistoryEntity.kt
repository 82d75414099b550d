/*
 * Each row is one recorded rate. The numeric timestamp orders queries, and date and time are also
 * kept as preformatted strings.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rate_history")
data class RateHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val currencyCode: String,
    val rate: Double,
    val source: String,
    val timestamp: Long,
    val dateFormatted: String,
    val timeFormatted: String
)
