/*
 * Defines the fixed set of purchasable packages, each pairing a package id with display texts, a
 * USD price, a badge and the number of tokens granted.
 */
package com.example.ui.screens

/**
 * formattedPrice is written by hand and not computed from priceUsd, so both must change together.
 */
enum class PaymentPackage(
    val id: String,
    val title: String,
    val description: String,
    val priceUsd: Double,
    val formattedPrice: String,
    val tokensAmount: Int,
    val isVip: Boolean,
    val badge: String
) {
    TOKENS_50(
        id = "pkg_50_tokens",
        title = "50 Tokens Premium",
        description = "Ideal para escaneos de facturas o consultas financieras adicionales.",
        priceUsd = 5.00,
        formattedPrice = "$5.00",
        tokensAmount = 50,
        isVip = false,
        badge = "BÁSICO"
    ),
    TOKENS_100(
        id = "pkg_100_tokens",
        title = "100 Tokens Premium",
        description = "Múltiples escaneos de facturas y funciones avanzadas del asistente.",
        priceUsd = 10.00,
        formattedPrice = "$10.00",
        tokensAmount = 100,
        isVip = false,
        badge = "MÁS POPULAR"
    ),
    /**
     * The only entry with isVip true; its price string carries a per-month suffix, unlike the
     * token packs.
     */
    VIP_MONTHLY(
        id = "pkg_vip_monthly",
        title = "Suscripción VIP Ilimitada",
        description = "Acceso 100% ilimitado sin límite de tokens ni publicidad por todo el mes.",
        priceUsd = 2.99,
        formattedPrice = "$2.99 / mes",
        tokensAmount = 999999,
        isVip = true,
        badge = "ILIMITADO"
    )
}
