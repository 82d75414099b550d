/*
 * One chat entry, from the user or the assistant, with an optional image, a quick-action amount
 * and currency, and a detected payment method. It gets a random id and the current time unless
 * they are given.
 */
package com.example.data.remote.gemini

import android.graphics.Bitmap
import com.example.data.local.PaymentMethodEntity
import java.util.UUID

data class FinancialChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isUserMessage: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val imageBitmap: Bitmap? = null,
    val quickActionAmount: Double? = null,
    val quickActionCurrency: String? = null,
    val detectedPaymentMethod: PaymentMethodEntity? = null,
    val isPaymentSaved: Boolean = false
)
