/*
 * Carries the figures of one quote receipt: a source-currency amount, its VES base at the applied
 * rate, optional discount and IVA lines in VES and divisa, and the final totals.
 */
package com.example.util

import com.example.data.local.PaymentMethodEntity
import com.example.data.model.CurrencyType

/**
 * Nothing is computed here, so callers must pass figures that agree with each other. Discount and
 * IVA amounts default to zero and ivaPercent to 16.0 even while their flags are false, and the
 * final totals have no default.
 */
data class QuoteReceiptData(
    val receiptId: String,
    val dateStr: String,
    val timeStr: String,
    val clientName: String,
    val concept: String,
    val sourceAmount: Double,
    val sourceCurrency: CurrencyType,
    val baseVesAmount: Double,
    val rateApplied: Double,
    val rateTypeLabel: String,
    val valueDate: String,
    val includeDiscount: Boolean = false,
    val discountPercent: Double = 0.0,
    val discountAmountVes: Double = 0.0,
    val discountAmountDivisa: Double = 0.0,
    val subtotalAfterDiscountVes: Double = 0.0,
    val subtotalAfterDiscountDivisa: Double = 0.0,
    val includeIva: Boolean = false,
    val ivaPercent: Double = 16.0,
    val ivaAmountVes: Double = 0.0,
    val ivaAmountDivisa: Double = 0.0,
    val finalTotalVes: Double,
    val finalTotalDivisa: Double,
    val paymentMethod: PaymentMethodEntity? = null,
    val additionalNote: String = ""
)
