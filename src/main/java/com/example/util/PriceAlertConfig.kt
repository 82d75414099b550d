/*
 * Per-currency price alert settings, disabled with a zero target by default, plus the price and
 * time of the last trigger.
 */
package com.example.util

import com.example.data.model.CurrencyType

data class PriceAlertConfig(
    val currency: CurrencyType,
    val enabled: Boolean = false,
    val targetPrice: Double = 0.0,
    val condition: AlertCondition = AlertCondition.ABOVE_OR_EQUAL,
    val lastTriggeredPrice: Double = 0.0,
    val lastTriggeredTimestamp: Long = 0
)
