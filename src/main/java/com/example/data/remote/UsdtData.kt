/*
 * Payload with per-source rate details for binance and bybit, a bcv rate, brecha_pct and a
 * captured_at string, all nullable.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsdtData(
    @Json(name = "binance") val binance: UsdtRateDetail?,
    @Json(name = "bybit") val bybit: UsdtRateDetail?,
    @Json(name = "bcv") val bcv: UsdtBcvDetail?,
    @Json(name = "brecha_pct") val brechaPct: Double?,
    @Json(name = "captured_at") val capturedAt: String?
)
