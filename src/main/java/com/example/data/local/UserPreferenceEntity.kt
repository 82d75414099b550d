package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored value per key; writing a key again replaces its row.
 */
@Entity(tableName = "user_preferences")
data class UserPreferenceEntity(
    @PrimaryKey val key: String,
    val value: String
)
