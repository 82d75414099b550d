/*
 * Describes accepted payment methods, each with a display label, a badge color packed into a Long,
 * and a popularity flag.
 */
package com.example.data.model

enum class AcceptedPayment(val label: String, val badgeColor: Long, val isPopular: Boolean = false) {
    PAGO_MOVIL("Pago Móvil", 0xFF0284C7, isPopular = true),
    ZELLE("Zelle", 0xFF7C3AED, isPopular = true),
    BINANCE_USDT("Binance USDT", 0xFFF59E0B, isPopular = true),
    CASHEA("Cashea", 0xFFE11D48, isPopular = true),
    /**
     * The four entries above are marked popular; these last three are not.
     */
    CASH_USD("Efectivo USD", 0xFF059669, isPopular = false),
    PUNTO_VENTA("Punto de Venta", 0xFF4B5563, isPopular = false),
    PAYPAL("PayPal", 0xFF2563EB, isPopular = false)
}
