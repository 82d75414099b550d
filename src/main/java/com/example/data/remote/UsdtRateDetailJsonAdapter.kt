/*
 * Reads and writes UsdtRateDetail as a JSON object with buy_rate, sell_rate and spread. A single
 * nullable Double adapter from Moshi handles all three numbers.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UsdtRateDetailJsonAdapter(moshi: Moshi) : JsonAdapter<UsdtRateDetail>() {
  /**
   * Index 0 maps to buyRate, 1 to sellRate and 2 to spread in fromJson, so this order must match
   * the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("buy_rate", "sell_rate", "spread")

  /**
   * The buyRate label is only a name here, because the same adapter also serves sellRate and
   * spread.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "buyRate")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("UsdtRateDetail").append(')')
        }

  /**
   * Missing keys stay null. For example, {"buy_rate": 36.5} gives buyRate 36.5 with sellRate and
   * spread null. Unknown keys are skipped, and a repeated key keeps its last value.
   */
  override fun fromJson(reader: JsonReader): UsdtRateDetail {
    var buyRate: Double? = null
    var sellRate: Double? = null
    var spread: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> buyRate = nullableDoubleAdapter.fromJson(reader)
        1 -> sellRate = nullableDoubleAdapter.fromJson(reader)
        2 -> spread = nullableDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UsdtRateDetail(
        buyRate = buyRate,
        sellRate = sellRate,
        spread = spread,
    )
  }

  /**
   * Writes all three names in a fixed order whether or not the values are null.
   */
  override fun toJson(writer: JsonWriter, value: UsdtRateDetail?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("buy_rate")
    nullableDoubleAdapter.toJson(writer, value.buyRate)
    writer.name("sell_rate")
    nullableDoubleAdapter.toJson(writer, value.sellRate)
    writer.name("spread")
    nullableDoubleAdapter.toJson(writer, value.spread)
    writer.endObject()
  }
}
