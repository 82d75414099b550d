/*
 * Converts CriptoYaBcvResponse to and from JSON by hand, using a streaming reader and writer.
 * Reading walks the object's names and matches each one against a fixed option table. Values are
 * handed to nullable Double and Long adapters taken from the Moshi instance passed in. Writing
 * emits the three fields in a fixed order. The option table's order must match the indices handled
 * in fromJson, so the two must change together.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CriptoYaBcvResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CriptoYaBcvResponse>() {
  /**
   * Positions 0, 1 and 2 are the branch numbers in fromJson, so adding a key means adding a branch
   * with the next index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("usd", "eur", "time")

  /**
   * The boxed Double class is requested so that a JSON null reads as null instead of failing, and
   * this one adapter serves both usd and eur.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "usd")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(),
      "time")

  /**
   * The capacity of 41 is the exact length: 21 characters for the prefix, 19 for the class name
   * and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("CriptoYaBcvResponse").append(')') }

  override fun fromJson(reader: JsonReader): CriptoYaBcvResponse {
    // A key absent from the JSON leaves its field null, and a repeated key keeps the last value
    // read.
    var usd: Double? = null
    var eur: Double? = null
    var time: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> usd = nullableDoubleAdapter.fromJson(reader)
        1 -> eur = nullableDoubleAdapter.fromJson(reader)
        // A time value that is not a whole number makes the Long read fail, which aborts the whole
        // object.
        2 -> time = nullableLongAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CriptoYaBcvResponse(
        usd = usd,
        eur = eur,
        time = time,
    )
  }

  override fun toJson(writer: JsonWriter, value_: CriptoYaBcvResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, null or not, but with the writer's default null handling the name of
    // a null field is dropped.
    writer.beginObject()
    writer.name("usd")
    nullableDoubleAdapter.toJson(writer, value_.usd)
    writer.name("eur")
    nullableDoubleAdapter.toJson(writer, value_.eur)
    writer.name("time")
    nullableLongAdapter.toJson(writer, value_.time)
    writer.endObject()
  }
}
