/*
 * Converts the JSON object with binance, bybit and bcv rate blocks, brecha_pct and captured_at to
 * and from UsdtData. Each nested block or scalar is handed to an adapter obtained once from the
 * supplied Moshi instance. fromJson accepts keys in any order and skips unknown ones. toJson
 * writes all five names in a fixed order, each followed by its delegate's output.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UsdtDataJsonAdapter(moshi: Moshi) : JsonAdapter<UsdtData>() {
  /**
   * The positions here are the cases matched in fromJson, so reordering the names would route
   * values into the wrong variables; for example, moving "bcv" to index 0 would send it into
   * binance.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("binance", "bybit", "bcv",
      "brecha_pct", "captured_at")

  /**
   * Shared by binance and bybit, which have the same shape.
   */
  private val nullableUsdtRateDetailAdapter: JsonAdapter<UsdtRateDetail?> =
      moshi.adapter(UsdtRateDetail::class.java, emptySet(), "binance")

  private val nullableUsdtBcvDetailAdapter: JsonAdapter<UsdtBcvDetail?> =
      moshi.adapter(UsdtBcvDetail::class.java, emptySet(), "bcv")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "brechaPct")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "capturedAt")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("UsdtData").append(')')
        }

  /**
   * A key that is missing leaves its variable null, so an empty {} object yields a UsdtData with
   * all five fields null. A repeated key keeps the last value read.
   */
  override fun fromJson(reader: JsonReader): UsdtData {
    var binance: UsdtRateDetail? = null
    var bybit: UsdtRateDetail? = null
    var bcv: UsdtBcvDetail? = null
    var brechaPct: Double? = null
    var capturedAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> binance = nullableUsdtRateDetailAdapter.fromJson(reader)
        1 -> bybit = nullableUsdtRateDetailAdapter.fromJson(reader)
        2 -> bcv = nullableUsdtBcvDetailAdapter.fromJson(reader)
        3 -> brechaPct = nullableDoubleAdapter.fromJson(reader)
        4 -> capturedAt = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both skips are needed, because skipping only the name would leave the reader on the
          // unknown value instead of the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UsdtData(
        binance = binance,
        bybit = bybit,
        bcv = bcv,
        brechaPct = brechaPct,
        capturedAt = capturedAt,
    )
  }

  override fun toJson(writer: JsonWriter, value: UsdtData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names use the same snake_case spelling that options matches, so output from this method
    // reads back through fromJson into the same fields.
    writer.beginObject()
    writer.name("binance")
    nullableUsdtRateDetailAdapter.toJson(writer, value.binance)
    writer.name("bybit")
    nullableUsdtRateDetailAdapter.toJson(writer, value.bybit)
    writer.name("bcv")
    nullableUsdtBcvDetailAdapter.toJson(writer, value.bcv)
    writer.name("brecha_pct")
    nullableDoubleAdapter.toJson(writer, value.brechaPct)
    writer.name("captured_at")
    nullableStringAdapter.toJson(writer, value.capturedAt)
    writer.endObject()
  }
}
