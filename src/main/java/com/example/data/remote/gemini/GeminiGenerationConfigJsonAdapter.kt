package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Converts GeminiGenerationConfig to and from JSON with four optional numeric keys. It shares one
 * Float adapter between temperature and topP and one Int adapter between topK and maxOutputTokens.
 * fromJson marks each key it sees in a bitmask. If all four were seen, it calls the constructor
 * directly; otherwise it calls a cached defaults constructor so the data class's defaults fill the
 * gaps.
 */
class GeminiGenerationConfigJsonAdapter(moshi: Moshi) :
    JsonAdapter<GeminiGenerationConfig>() {
  /**
   * selectName indices 0 to 3 correspond to mask bits 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("temperature", "topP", "topK",
      "maxOutputTokens")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "temperature")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "topK")

  @Volatile
  private var constructorRef: Constructor<GeminiGenerationConfig>? = null

  /**
   * A capacity of 44 equals 21 + 22 + 1 characters of the result.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("GeminiGenerationConfig").append(')')
    }

  override fun fromJson(reader: JsonReader): GeminiGenerationConfig {
    var temperature: Float? = null
    var topP: Float? = null
    var topK: Int? = null
    var maxOutputTokens: Int? = null
    // A key clears its bit whether its value is a number or null. Example: "topK": null clears bit
    // 2, so topK ends up null instead of the default 40.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          temperature = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          topP = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          topK = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          maxOutputTokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 needs all four low bits cleared. Example: {"temperature":0.7} leaves 0xfffffffe,
    // so the reflective path runs, keeping 0.7 and applying topP 0.95, topK 40 and maxOutputTokens
    // 2048.
    if (mask0 == (0xfffffff0).toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return GeminiGenerationConfig(
          temperature = temperature,
          topP = topP,
          topK = topK,
          maxOutputTokens = maxOutputTokens
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GeminiGenerationConfig> = this.constructorRef ?:
          GeminiGenerationConfig::class.java.getDeclaredConstructor(Float::class.javaObjectType,
          Float::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The order must match the getDeclaredConstructor parameters: four values, the int mask,
      // then null for the marker.
      return localConstructor.newInstance(
          temperature,
          topP,
          topK,
          maxOutputTokens,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: GeminiGenerationConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All four keys are named in declaration order. How null values appear in the output depends
    // on the shared adapters and the writer.
    writer.beginObject()
    writer.name("temperature")
    nullableFloatAdapter.toJson(writer, value_.temperature)
    writer.name("topP")
    nullableFloatAdapter.toJson(writer, value_.topP)
    writer.name("topK")
    nullableIntAdapter.toJson(writer, value_.topK)
    writer.name("maxOutputTokens")
    nullableIntAdapter.toJson(writer, value_.maxOutputTokens)
    writer.endObject()
  }
}
