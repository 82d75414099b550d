package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserPreferenceDao {
    /**
     * Emits null while no row exists for the key, and again on each change to user_preferences.
     */
    @Query("SELECT value FROM user_preferences WHERE `key` = :key")
    fun getPreference(key: String): Flow<String?>

    @Query("SELECT value FROM user_preferences WHERE `key` = :key")
    suspend fun getPreferenceDirect(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setPreference(preference: UserPreferenceEntity)
}
