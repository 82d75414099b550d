/*
 * Persists the notification switches as booleans in one private SharedPreferences file and reads
 * them back. Each setter writes a single key, getPreferences reads all six into a
 * NotificationPreferences snapshot, and each is...Allowed check combines the master switch with
 * one per-type flag. A key that was never written reads as true, matching the data class defaults.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

object NotificationPreferencesHelper {
    /**
     * Every method opens this same file name, so readers and writers share one store. Renaming it
     * makes every switch read as true again.
     */
    private const val PREFS_NAME = "tasaya_notification_prefs"

    /**
     * These are the stored key strings. If one is changed, the old value is left unread and the
     * flag falls back to its true default.
     */
    private const val KEY_MASTER_ENABLED = "pref_notif_master_enabled"
    private const val KEY_BCV_ENABLED = "pref_notif_bcv_enabled"
    private const val KEY_TOMORROW_ENABLED = "pref_notif_tomorrow_enabled"
    private const val KEY_USDT_ENABLED = "pref_notif_usdt_enabled"
    private const val KEY_PAR_ENABLED = "pref_notif_par_enabled"
    private const val KEY_PRICE_ALERTS_ENABLED = "pref_notif_price_alerts_enabled"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns the raw flags without applying the master switch, so a caller must check
     * masterEnabled itself. The is...Allowed methods do that combination.
     */
    fun getPreferences(context: Context): NotificationPreferences {
        val prefs = getPrefs(context)
        return NotificationPreferences(
            masterEnabled = prefs.getBoolean(KEY_MASTER_ENABLED, true),
            bcvRateEnabled = prefs.getBoolean(KEY_BCV_ENABLED, true),
            tomorrowRateEnabled = prefs.getBoolean(KEY_TOMORROW_ENABLED, true),
            usdtRateEnabled = prefs.getBoolean(KEY_USDT_ENABLED, true),
            paraleloRateEnabled = prefs.getBoolean(KEY_PAR_ENABLED, true),
            priceAlertsEnabled = prefs.getBoolean(KEY_PRICE_ALERTS_ENABLED, true)
        )
    }

    /**
     * Changes only the master key, so turning it off and on again keeps each per-type choice.
     * apply() updates memory at once and writes to disk in the background.
     */
    fun setMasterEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_MASTER_ENABLED, enabled).apply()
    }

    fun setBcvRateEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_BCV_ENABLED, enabled).apply()
    }

    fun setTomorrowRateEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_TOMORROW_ENABLED, enabled).apply()
    }

    fun setUsdtRateEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_USDT_ENABLED, enabled).apply()
    }

    fun setParaleloRateEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PAR_ENABLED, enabled).apply()
    }

    fun setPriceAlertsEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PRICE_ALERTS_ENABLED, enabled).apply()
    }

    /**
     * Both flags must be true. For example, master false with BCV true gives false, and missing
     * keys count as true.
     */
    fun isBcvAllowed(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(KEY_MASTER_ENABLED, true) && prefs.getBoolean(KEY_BCV_ENABLED, true)
    }

    fun isTomorrowAllowed(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(KEY_MASTER_ENABLED, true) && prefs.getBoolean(KEY_TOMORROW_ENABLED, true)
    }

    fun isUsdtAllowed(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(KEY_MASTER_ENABLED, true) && prefs.getBoolean(KEY_USDT_ENABLED, true)
    }

    fun isParaleloAllowed(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(KEY_MASTER_ENABLED, true) && prefs.getBoolean(KEY_PAR_ENABLED, true)
    }

    fun isPriceAlertsAllowed(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(KEY_MASTER_ENABLED, true) && prefs.getBoolean(KEY_PRICE_ALERTS_ENABLED, true)
    }
}
