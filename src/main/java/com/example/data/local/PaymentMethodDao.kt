package com.example.data.local

import kotlinx.coroutines.flow.Flow

/**
 * Reads are observed as a Flow; writes suspend, so they need a coroutine.
 */
interface PaymentMethodDao {
    fun getAllPaymentMethods(): Flow<List<PaymentMethodEntity>>

    suspend fun insertPaymentMethod(paymentMethod: PaymentMethodEntity): Long

    suspend fun updatePaymentMethod(paymentMethod: PaymentMethodEntity)

    suspend fun deletePaymentMethod(paymentMethod: PaymentMethodEntity)
}
