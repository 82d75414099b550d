/*
 * Immutable value record for one payment message, with every field given a default.
 */
package com.example.data.remote.gemini

/**
 * Unset fields become a zero amount, VES currency, APROBADO status and PAGO_MOVIL type rather than
 * null.
 */
data class PaymentMessageScanResult(
    val bankName: String = "",
    val referenceNumber: String = "",
    val amount: Double = 0.0,
    val currency: String = "VES",
    val phoneNumber: String = "",
    val idDocument: String = "",
    val senderOrReceiver: String = "",
    val date: String = "",
    val status: String = "APROBADO",
    val paymentType: String = "PAGO_MOVIL",
    val confidenceNote: String = ""
)
