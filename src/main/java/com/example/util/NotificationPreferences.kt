/*
 * Immutable snapshot of six notification on/off switches, each defaulting to true.
 */
package com.example.util

data class NotificationPreferences(
    val masterEnabled: Boolean = true,
    val bcvRateEnabled: Boolean = true,
    val tomorrowRateEnabled: Boolean = true,
    val usdtRateEnabled: Boolean = true,
    val paraleloRateEnabled: Boolean = true,
    val priceAlertsEnabled: Boolean = true
)
