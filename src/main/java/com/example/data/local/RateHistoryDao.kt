/*
 * Room queries over rate_history: a live Flow and a one-shot list of all rows, a per-currency
 * list, a batch insert and a full wipe, with every read ordered newest first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RateHistoryDao {
    @Query("SELECT * FROM rate_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<RateHistoryEntity>>

    @Query("SELECT * FROM rate_history ORDER BY timestamp DESC")
    suspend fun getAllHistoryList(): List<RateHistoryEntity>

    @Query("SELECT * FROM rate_history WHERE currencyCode = :currencyCode ORDER BY timestamp DESC")
    suspend fun getHistoryForCurrency(currencyCode: String): List<RateHistoryEntity>

    /**
     * Rows passed with id 0 get new generated keys. A row whose id already exists replaces the
     * stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(historyList: List<RateHistoryEntity>)

    @Query("DELETE FROM rate_history")
    suspend fun clearHistory()
}
