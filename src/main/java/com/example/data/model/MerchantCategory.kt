/*
 * Fixed merchant categories, each pairing a Spanish display name with an emoji; ALL is declared
 * first.
 */
package com.example.data.model

enum class MerchantCategory(val displayName: String, val emoji: String) {
    ALL("Todos", "🏪"),
    SUPERMARKET("Supermercados", "🛒"),
    PHARMACY("Farmacias", "💊"),
    TECH("Tecnología", "📱"),
    RESTAURANT("Comida & Café", "🍔"),
    RETAIL("Hogar & Tiendas", "🏬"),
    SERVICES("Envíos & Servicios", "📦")
}
