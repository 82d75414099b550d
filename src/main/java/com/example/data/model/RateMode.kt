/*
 * Two rate modes that turn an optional exchange rate into day labels, falling back to fixed text.
 */
package com.example.data.model

enum class RateMode(val defaultTitle: String, val badge: String) {
    TODAY("Hoy", "HOY"),
    TOMORROW("Mañana", "PRÓX");

    val title: String
        get() = defaultTitle

    /**
     * A null rate or a blank day name falls back to "Hoy" or "Próxima".
     */
    fun getDynamicTitle(rate: ExchangeRate?): String = when (this) {
        TODAY -> rate?.extractTodayDayName()?.takeIf { it.isNotBlank() } ?: "Hoy"
        TOMORROW -> rate?.extractTomorrowDayName()?.takeIf { it.isNotBlank() } ?: "Próxima"
    }

    fun getShortDayTitle(rate: ExchangeRate?): String = when (this) {
        TODAY -> rate?.extractTodayShortDay() ?: "HOY"
        TOMORROW -> rate?.extractTomorrowShortDay() ?: "PRÓX"
    }
}
