/*
 * Room access to the payment_methods table: a Flow that re-emits every row, ordered by id,
 * whenever the table changes, plus suspend insert, update and delete.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentMethodDao {
    @Query("SELECT * FROM payment_methods ORDER BY id ASC")
    fun getAllPaymentMethods(): Flow<List<PaymentMethodEntity>>

    /**
     * Returns the row id Room assigns; with the default abort strategy, inserting an existing
     * primary key throws.
     */
    @Insert
    suspend fun insertPaymentMethod(paymentMethod: PaymentMethodEntity): Long

    @Update
    suspend fun updatePaymentMethod(paymentMethod: PaymentMethodEntity)

    @Delete
    suspend fun deletePaymentMethod(paymentMethod: PaymentMethodEntity)
}
