package com.example.data.model

import java.util.Locale

/**
 * Tipos de monedas disponibles en Venezuela.
 */
enum class CurrencyType(val code: String, val displayName: String, val flag: String, val symbol: String) {
    USD("USD", "Dólar BCV", "🇺🇸", "$"),
    EUR("EUR", "Euro BCV", "🇪🇺", "€"),
    USDT("USDT", "USDT Binance P2P", "🪙", "$"),
    VES("VES", "Bolívar (VES)", "🇻🇪", "Bs."),
    CUSTOM("PAR", "Tasa Pactada", "⚙️", "Bs."); // Tasa negociada por el usuario

    companion object {
        /**
         * Convierte un String a CurrencyType de forma case-insensitive.
         */
        fun fromCode(code: String): CurrencyType {
            // Locale.ROOT keeps uppercasing the same on every device locale. Any code not listed,
            // including typos, becomes USD instead of failing.
            return when (code.uppercase(Locale.ROOT)) {
                "USD", "DOLAR", "DÓLAR" -> USD
                "EUR", "EURO" -> EUR
                "USDT", "BINANCE" -> USDT
                "VES", "BS", "BOLIVAR", "BOLÍVAR" -> VES
                "PAR", "PACTADA", "PERSONAL", "CUSTOM" -> CUSTOM
                else -> USD // Si no sabemos, se usa el dólar BCV
            }
        }
    }
}
