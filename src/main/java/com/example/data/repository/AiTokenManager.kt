/*
 * Tracks a daily allowance of AI request tokens, stored as strings in a key-value preference
 * table, and lets a VIP flag or a non-blank custom API key bypass it. The suspend methods read and
 * write through getPreferenceDirect and setPreference, while the flows expose the same keys for
 * observation. Every read or consume path first runs the daily reset, so on a new calendar day the
 * balance is restored to the default before it is checked. The bonus and ad-reward methods add to
 * the stored balance without that reset.
 */
package com.example.data.repository

import com.example.data.local.UserPreferenceDao
import com.example.data.local.UserPreferenceEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AiTokenManager(private val userPreferenceDao: UserPreferenceDao) {

    companion object {
        const val KEY_AI_TOKENS = "gemini_ai_tokens"
        const val KEY_LAST_RESET_DATE = "gemini_ai_last_reset_date"
        const val KEY_LAST_REWARDED_AD_TIME = "gemini_ai_last_rewarded_ad_time"
        const val KEY_CUSTOM_API_KEY = "gemini_custom_api_key"
        const val KEY_IS_VIP = "gemini_is_vip_subscriber"

        const val DEFAULT_DAILY_TOKENS = 5
        const val REWARD_BONUS_TOKENS = 5
        const val REWARD_COOLDOWN_MS = 10_000L // 観覧クールタイム（10秒）
    }

    /**
     * Dates are compared as plain yyyy-MM-dd strings in the default time zone, so the day boundary
     * falls at local midnight.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // === リアクティブ監視用 Flow ===
    val remainingTokensFlow: Flow<Int> = userPreferenceDao.getPreference(KEY_AI_TOKENS)
        .map { it?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS }

    /**
     * Missing values become defaults here, as in the token flow, which shows the raw stored count
     * without the reset or the bypass. A time of 0 means no ad has been rewarded yet.
     */
    val lastRewardedAdTimeFlow: Flow<Long> = userPreferenceDao.getPreference(KEY_LAST_REWARDED_AD_TIME)
        .map { it?.toLongOrNull() ?: 0L }

    val isVipFlow: Flow<Boolean> = userPreferenceDao.getPreference(KEY_IS_VIP)
        .map { it == "true" }

    val customApiKeyFlow: Flow<String> = userPreferenceDao.getPreference(KEY_CUSTOM_API_KEY)
        .map { it ?: "" }

    // === 初期化＆リセットロジック ===

    suspend fun checkAndResetDailyTokensIfNeeded() {
        val today = dateFormat.format(Date())
        val lastResetDate = userPreferenceDao.getPreferenceDirect(KEY_LAST_RESET_DATE) ?: ""

        // A missing date reads as an empty string, so the first call always resets. The balance is
        // then overwritten with 5, replacing any leftover or bonus tokens.
        if (lastResetDate != today) {
            // 日付が変わっていれば、回数チケットを5回に全回復させる！
            userPreferenceDao.setPreference(UserPreferenceEntity(KEY_LAST_RESET_DATE, today))
            userPreferenceDao.setPreference(UserPreferenceEntity(KEY_AI_TOKENS, DEFAULT_DAILY_TOKENS.toString()))
        }
    }

    suspend fun getRemainingTokens(): Int {
        checkAndResetDailyTokensIfNeeded()
        val isVip = userPreferenceDao.getPreferenceDirect(KEY_IS_VIP) == "true"
        // 999999 is returned as the count for VIP users, and below for a non-blank custom key,
        // without reading the stored balance.
        if (isVip) return 999999

        val customKey = userPreferenceDao.getPreferenceDirect(KEY_CUSTOM_API_KEY) ?: ""
        if (customKey.isNotBlank()) return 999999

        val tokenStr = userPreferenceDao.getPreferenceDirect(KEY_AI_TOKENS)
        return tokenStr?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS
    }

    suspend fun hasEnoughTokens(amount: Int): Boolean {
        checkAndResetDailyTokensIfNeeded()
        val isVip = userPreferenceDao.getPreferenceDirect(KEY_IS_VIP) == "true"
        if (isVip) return true
        val customKey = userPreferenceDao.getPreferenceDirect(KEY_CUSTOM_API_KEY) ?: ""
        if (customKey.isNotBlank()) return true
        
        val tokenStr = userPreferenceDao.getPreferenceDirect(KEY_AI_TOKENS)
        val currentTokens = tokenStr?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS
        return currentTokens >= amount
    }

    suspend fun consumeTokens(amount: Int = 1): Boolean {
        checkAndResetDailyTokensIfNeeded()
        val isVip = userPreferenceDao.getPreferenceDirect(KEY_IS_VIP) == "true"
        if (isVip) return true
        val customKey = userPreferenceDao.getPreferenceDirect(KEY_CUSTOM_API_KEY) ?: ""
        if (customKey.isNotBlank()) return true

        val tokenStr = userPreferenceDao.getPreferenceDirect(KEY_AI_TOKENS)
        val currentTokens = tokenStr?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS

        // Example: with a stored "3", amount 2 writes "1" and returns true, while amount 4 writes
        // nothing and returns false.
        if (currentTokens < amount) return false

        val newCount = (currentTokens - amount).coerceAtLeast(0)
        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_AI_TOKENS, newCount.toString()))
        return true
    }

    // 1トークンだけ消費する
    suspend fun consumeToken(): Boolean {
        return consumeTokens(1)
    }

    /**
     * This method does not run the daily reset, so the next reset call replaces the sum with 5.
     */
    suspend fun addBonusTokens(amount: Int = 5) {
        val tokenStr = userPreferenceDao.getPreferenceDirect(KEY_AI_TOKENS)
        val currentTokens = tokenStr?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS
        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_AI_TOKENS, (currentTokens + amount).toString()))
    }

    suspend fun claimRewardedAdBonus(amount: Int = 5): Boolean {
        val currentTime = System.currentTimeMillis()
        val lastTimeStr = userPreferenceDao.getPreferenceDirect(KEY_LAST_REWARDED_AD_TIME)
        val lastTime = lastTimeStr?.toLongOrNull() ?: 0L

        // Example: a last claim at 1000 ms and now 8000 ms gives 7000 < 10000, so the claim is
        // refused. A missing timestamp reads as 0, so a first claim passes.
        if (currentTime - lastTime < REWARD_COOLDOWN_MS) {
            return false
        }

        val tokenStr = userPreferenceDao.getPreferenceDirect(KEY_AI_TOKENS)
        val currentTokens = tokenStr?.toIntOrNull() ?: DEFAULT_DAILY_TOKENS

        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_AI_TOKENS, (currentTokens + amount).toString()))
        // The time is written only on success, so a refused claim does not restart the cooldown.
        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_LAST_REWARDED_AD_TIME, currentTime.toString()))
        return true
    }

    suspend fun setVipStatus(isVip: Boolean) {
        // The flag is stored as text because every reader compares it with "true".
        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_IS_VIP, if (isVip) "true" else "false"))
    }

    suspend fun setCustomApiKey(apiKey: String) {
        // The key is trimmed before storage, so getEffectiveApiKey returns it without surrounding
        // spaces.
        userPreferenceDao.setPreference(UserPreferenceEntity(KEY_CUSTOM_API_KEY, apiKey.trim()))
    }

    suspend fun getEffectiveApiKey(defaultApiKey: String): String {
        val customKey = userPreferenceDao.getPreferenceDirect(KEY_CUSTOM_API_KEY) ?: ""
        // A blank or missing custom key falls back to the caller's default.
        return if (customKey.isNotBlank()) customKey else defaultApiKey
    }
}
