/*
 * Immutable line item that InvoiceScanResult lists.
 */
package com.example.data.remote.gemini

/**
 * Only description is required, and quantity defaults to 1.
 */
data class ScannedItem(
    val description: String,
    val quantity: Double = 1.0,
    val unitPrice: Double = 0.0,
    val totalPrice: Double = 0.0
)
