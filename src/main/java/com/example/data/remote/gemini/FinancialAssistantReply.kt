package com.example.data.remote.gemini

import com.example.data.local.PaymentMethodEntity

/**
 * Only content is required; the other fields default to null.
 */
data class FinancialAssistantReply(
    val content: String,
    val quickActionAmount: Double? = null,
    val quickActionCurrency: String? = null,
    val paymentMethodToSave: PaymentMethodEntity? = null
)
