/*
 * Defines the AI Studio sub-tabs, each pairing a display title with a Material icon; declaration
 * order fixes each entry's ordinal and its place in entries.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pestañas internas del AI Studio.
 */
enum class AiStudioSubTab(val title: String, val icon: ImageVector) {
    /**
     * As the first constant this has ordinal 0, so reordering shifts every ordinal.
     */
    INVOICE_OCR("Lector Facturas", Icons.Default.ReceiptLong),
    PAYMENT_SCAN("Escáner Pagos", Icons.Default.CreditCard),
    FINANCIAL_CHAT("Preguntas & FAQ", Icons.Default.HelpOutline)
}
