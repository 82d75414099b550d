/*
 * Buy rate, sell rate and spread, all nullable, annotated for Moshi codegen with snake_case JSON
 * names.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsdtRateDetail(
  @param:Json(name = "buy_rate")
  val buyRate: Double?,
  @param:Json(name = "sell_rate")
  val sellRate: Double?,
  @param:Json(name = "spread")
  val spread: Double?,
)
