/*
 * Passes payment-method reads and writes straight to the DAO with no caching or changes, so
 * callers observe the DAO's Flow and call the suspend methods from a coroutine.
 */
package com.example.data.repository

import com.example.data.local.PaymentMethodDao
import com.example.data.local.PaymentMethodEntity

import kotlinx.coroutines.flow.Flow

class PaymentMethodRepository(private val dao: PaymentMethodDao) {
    /**
     * The DAO's Flow, which emits again after each insert, update or delete.
     */
    fun getAllPaymentMethods(): Flow<List<PaymentMethodEntity>> = dao.getAllPaymentMethods()

    /**
     * Returns the DAO's Long result unchanged.
     */
    suspend fun insertPaymentMethod(paymentMethod: PaymentMethodEntity): Long {
        return dao.insertPaymentMethod(paymentMethod)
    }

    suspend fun updatePaymentMethod(paymentMethod: PaymentMethodEntity) {
        dao.updatePaymentMethod(paymentMethod)
    }

    suspend fun deletePaymentMethod(paymentMethod: PaymentMethodEntity) {
        dao.deletePaymentMethod(paymentMethod)
    }
}
