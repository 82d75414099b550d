/*
 * Converts GeminiApiError to and from a JSON object with the keys code, message and status, using
 * Moshi's streaming reader and writer. fromJson accepts the keys in any order and clears one bit
 * of a mask for each key it meets. If all three keys appeared, it uses the plain constructor;
 * otherwise it uses the Kotlin defaults constructor, which is looked up by reflection once and
 * then cached, so absent keys take their declared defaults. toJson rejects a null value and writes
 * the three keys in a fixed order.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GeminiApiErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeminiApiError>() {
  /**
   * The index order here (0 code, 1 message, 2 status) must match the when branches in fromJson
   * and the mask bit each branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "status")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "code")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  /**
   * Holds the reflective constructor after the first lookup; volatile so that other threads see
   * the stored reference.
   */
  @Volatile
  private var constructorRef: Constructor<GeminiApiError>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("GeminiApiError").append(')')
    }

  public override fun fromJson(reader: JsonReader): GeminiApiError {
    // All bits start set, and a set bit means that key was not seen; for example, a body with only
    // code leaves 0xfffffffe, so bits 1 and 2 ask for defaults.
    var mask0 = -1
    var code: Int? = null
    var message: String? = null
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // code
          code = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // message
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // status
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // True only when bits 0 to 2 are all cleared; an explicit JSON null still clears its bit, so
    // the null is kept rather than replaced by a default.
    if (mask0 == 0xfffffff8.toInt()) {
      return GeminiApiError(
        code = code,
        message = message,
        status = status
      )
    }
    val localConstructor: Constructor<GeminiApiError> = this.constructorRef ?:
        GeminiApiError::class.java.getDeclaredConstructor(Int::class.javaObjectType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        code,
        message,
        status,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiApiError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    nullableIntAdapter.toJson(writer, value_.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
