/*
 * Declares the Room calls for the exchange_rates table: upserts of one or many rows, a live query
 * that emits again when the table changes, a one-time read, and deletes by currency code or of all
 * rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ExchangeRateDao {
    /**
     * REPLACE overwrites a stored row whose key conflicts, so saving a currency again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRates(rates: List<ExchangeRateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRate(rate: ExchangeRateEntity)

    @Query("SELECT * FROM exchange_rates")
    fun getAllRates(): Flow<List<ExchangeRateEntity>>

    @Query("SELECT * FROM exchange_rates")
    suspend fun getAllRatesList(): List<ExchangeRateEntity>

    @Query("DELETE FROM exchange_rates WHERE currencyCode = :code")
    suspend fun deleteByCode(code: String)

    @Query("DELETE FROM exchange_rates")
    suspend fun clearAll()
}
