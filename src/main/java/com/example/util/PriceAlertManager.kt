package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import kotlin.math.abs

object PriceAlertManager {
    private const val PREFS_NAME = "tasaya_price_alerts_prefs"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Retrieves the current price alert configuration for a specific currency.
     */
    fun getAlertConfig(context: Context, currency: CurrencyType): PriceAlertConfig {
        val prefs = getPrefs(context)
        val code = currency.code

        val enabled = prefs.getBoolean("alert_enabled_$code", false)
        val targetPriceStr = prefs.getString("alert_target_$code", "0.0") ?: "0.0"
        val targetPrice = targetPriceStr.toDoubleOrNull() ?: 0.0
        
        val conditionStr = prefs.getString("alert_condition_$code", AlertCondition.ABOVE_OR_EQUAL.name) ?: AlertCondition.ABOVE_OR_EQUAL.name
        // An unknown stored condition name falls back to ABOVE_OR_EQUAL instead of throwing.
        val condition = try {
            AlertCondition.valueOf(conditionStr)
        } catch (e: Exception) {
            AlertCondition.ABOVE_OR_EQUAL
        }

        val lastTriggeredPriceStr = prefs.getString("alert_last_price_$code", "0.0") ?: "0.0"
        val lastTriggeredPrice = lastTriggeredPriceStr.toDoubleOrNull() ?: 0.0

        val lastTriggeredTimestamp = prefs.getLong("alert_last_time_$code", 0L)

        return PriceAlertConfig(
            currency = currency,
            enabled = enabled,
            targetPrice = targetPrice,
            condition = condition,
            lastTriggeredPrice = lastTriggeredPrice,
            lastTriggeredTimestamp = lastTriggeredTimestamp
        )
    }

    /**
     * Retrieves alert configurations for the supported currencies (USD, EUR, USDT).
     */
    fun getAllAlerts(context: Context): List<PriceAlertConfig> {
        // Only these three currencies are returned, whatever other CurrencyType values exist.
        return listOf(
            CurrencyType.USD,
            CurrencyType.EUR,
            CurrencyType.USDT
        ).map { currency ->
            getAlertConfig(context, currency)
        }
    }

    /**
     * Saves and updates the price alert configuration.
     */
    fun saveAlertConfig(context: Context, config: PriceAlertConfig) {
        val prefs = getPrefs(context)
        val code = config.currency.code

        // The last-trigger keys are left untouched, so editing the target or condition keeps the
        // current suppression window.
        prefs.edit()
            .putBoolean("alert_enabled_$code", config.enabled)
            .putString("alert_target_$code", config.targetPrice.toString())
            .putString("alert_condition_$code", config.condition.name)
            .apply()
    }

    /**
     * Marks an alert as triggered at the given rate.
     */
    private fun markAlertTriggered(context: Context, currency: CurrencyType, triggeredPrice: Double) {
        val prefs = getPrefs(context)
        val code = currency.code

        prefs.edit()
            .putString("alert_last_price_$code", triggeredPrice.toString())
            .putLong("alert_last_time_$code", System.currentTimeMillis())
            .apply()
    }

    /**
     * Clears the stored trigger state so the alert can fire again the next time the condition is met.
     */
    private fun resetTriggerState(context: Context, currency: CurrencyType) {
        val prefs = getPrefs(context)
        val code = currency.code

        prefs.edit()
            .remove("alert_last_price_$code")
            .remove("alert_last_time_$code")
            .apply()
    }

    /**
     * Checks current rates against all enabled alerts and sends notification if criteria are met.
     * Also checks tomorrow's announced rates for USD and EUR.
     */
    fun checkAndTriggerAlerts(context: Context, rates: List<ExchangeRate>): List<PriceAlertConfig> {
        val triggeredAlerts = mutableListOf<PriceAlertConfig>()
        val prefs = getPrefs(context)

        for (rate in rates) {
            val config = getAlertConfig(context, rate.currency)
            // A missing or unparseable target reads back as 0.0, so this skip also covers alerts
            // that were never configured. Disabled alerts get neither the tomorrow check nor the
            // today check.
            if (!config.enabled || config.targetPrice <= 0.0) continue

            val target = config.targetPrice

            // 1. Tomorrow's rate alerts, only for USD and EUR
            if (rate.currency == CurrencyType.USD || rate.currency == CurrencyType.EUR) {
                if (rate.isTomorrowAvailable && rate.rateTomorrow != null && rate.rateTomorrow > 0.0) {
                    val tomorrowRate = rate.rateTomorrow
                    val conditionMet = when (config.condition) {
                        AlertCondition.ABOVE_OR_EQUAL -> tomorrowRate >= target
                        AlertCondition.BELOW_OR_EQUAL -> tomorrowRate <= target
                    }

                    if (conditionMet) {
                        // Check if we already notified for this currency and tomorrow's value date
                        val tomorrowTriggerKey = "alert_last_tomorrow_${rate.currency.code}_${rate.valueDateTomorrow}"
                        val lastTriggeredTomorrowStr = prefs.getString(tomorrowTriggerKey, null)

                        if (lastTriggeredTomorrowStr == null) {
                            NotificationHelper.sendTomorrowPriceAlertNotification(
                                context = context,
                                currency = rate.currency,
                                tomorrowRate = tomorrowRate,
                                targetRate = target,
                                condition = config.condition,
                                dayName = rate.extractTomorrowDayName(),
                                valueDate = rate.valueDateTomorrow
                            )
                            
                            // Store in prefs as already notified so tomorrow's alert is not repeated for this date
                            prefs.edit().putString(tomorrowTriggerKey, tomorrowRate.toString()).apply()
                            
                            // This prevents adding the same config twice when both tomorrow's and
                            // today's checks fire for one rate.
                            if (!triggeredAlerts.contains(config)) {
                                triggeredAlerts.add(config)
                            }
                        }
                    }
                }
            }

            // 2. Today's rate alerts (all currencies)
            if (rate.rateToday <= 0.0) continue

            val currentRate = rate.rateToday
            val conditionMet = when (config.condition) {
                AlertCondition.ABOVE_OR_EQUAL -> currentRate >= target
                AlertCondition.BELOW_OR_EQUAL -> currentRate <= target
            }

            if (conditionMet) {
                // Check if this alert is already actively triggered (not reset)
                val priceChange = abs(currentRate - config.lastTriggeredPrice)
                // If the timestamp is 0 this is simply the current time, but the first clause
                // below already rules that case out.
                val timeSinceLastTrigger = System.currentTimeMillis() - config.lastTriggeredTimestamp

                // Do not resend if already sent within the last 6 hours and the price moved less than 0.05
                val isAlreadyNotified = config.lastTriggeredTimestamp != 0L && 
                        priceChange < 0.05 && 
                        timeSinceLastTrigger <= 21_600_000L // 6 hours in ms

                if (!isAlreadyNotified) {
                    NotificationHelper.sendPriceAlertNotification(
                        context = context,
                        currency = rate.currency,
                        currentRate = currentRate,
                        targetRate = target,
                        condition = config.condition
                    )
                    markAlertTriggered(context, rate.currency, currentRate)
                    
                    if (!triggeredAlerts.contains(config)) {
                        triggeredAlerts.add(config)
                    }
                }
            } else {
                // Price moved back across the threshold, so the alert can fire again next time
                if (config.lastTriggeredTimestamp > 0L) {
                    resetTriggerState(context, rate.currency)
                }
            }
        }

        // The configs were read before markAlertTriggered, so their lastTriggered fields hold the
        // values from before this run.
        return triggeredAlerts
    }
}
