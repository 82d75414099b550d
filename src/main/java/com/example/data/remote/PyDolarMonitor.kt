/*
 * Moshi model of one monitor: price, price_old, change and last_update, each nullable so missing
 * keys stay null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PyDolarMonitor(
    @Json(name = "price") val price: Double?,
    @Json(name = "price_old") val priceOld: Double?,
    @Json(name = "change") val change: Double?,
    @Json(name = "last_update") val lastUpdate: String?
)
