package com.example.data.repository

import com.example.data.local.PaymentMethodDao
import com.example.data.local.PaymentMethodEntity

import kotlinx.coroutines.flow.Flow

/**
 * Forwards each call to the DAO unchanged.
 */
class PaymentMethodRepository(private val dao: PaymentMethodDao) {
    /**
     * Obtained once per repository instance and shared by every collector.
     */
    val allPaymentMethods: Flow<List<PaymentMethodEntity>> = dao.getAllPaymentMethods()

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
