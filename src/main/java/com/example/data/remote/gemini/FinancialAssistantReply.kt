package com.example.data.remote.gemini

import com.example.data.local.PaymentMethodEntity

/**
 * Only cleanText is required; the other fields default to null.
 */
data class FinancialAssistantReply(
    val cleanText: String,
    val quickActionAmount: Double? = null,
    val quickActionCurrency: String? = null,
    val paymentMethodToSave: PaymentMethodEntity? = null
)
