/*
 * Immutable value record for one scanned invoice, holding the merchant, dates, tax and discount
 * figures, totals, line items and source text.
 */
package com.example.data.remote.gemini

/**
 * Every field has a default, so a partial result still builds: amounts start at zero, currency at
 * USD and ivaPercent at 16.
 */
data class InvoiceScanResult(
    val detectedMerchantName: String = "",
    val receiptNumber: String = "",
    val date: String = "",
    val detectedCurrency: String = "USD",
    val subtotalAmount: Double = 0.0,
    val hasIva: Boolean = false,
    val ivaPercent: Double = 16.0,
    val ivaAmount: Double = 0.0,
    val hasDiscount: Boolean = false,
    val discountPercent: Double = 0.0,
    val discountAmount: Double = 0.0,
    val totalAmount: Double = 0.0,
    val detectedItems: List<ScannedItem> = emptyList(),
    val reasoning: String = "",
    val rawText: String = ""
)
