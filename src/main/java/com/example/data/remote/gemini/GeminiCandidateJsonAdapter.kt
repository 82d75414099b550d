/*
 * Reads and writes GeminiCandidate as a JSON object with content and finishReason, passing the
 * nested content to the adapter Moshi supplies for GeminiContent. fromJson skips unknown keys and
 * records which of the two known keys it saw in a bit mask. If both appeared it uses the plain
 * constructor; otherwise it uses the cached reflective defaults constructor. toJson always emits
 * both keys in the same order.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GeminiCandidateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeminiCandidate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("content", "finishReason")

  private val nullableGeminiContentAdapter: JsonAdapter<GeminiContent?> =
      moshi.adapter(GeminiContent::class.java, emptySet(), "content")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "finishReason")

  @Volatile
  private var constructorRef: Constructor<GeminiCandidate>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("GeminiCandidate").append(')')
    }

  public override fun fromJson(reader: JsonReader): GeminiCandidate {
    var mask0 = -1
    var content: GeminiContent? = null
    var finishReason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for an unknown key; a repeated key
      // overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> {
          // content
          content = nullableGeminiContentAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // finishReason
          finishReason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits are cleared only when both keys were present; for example, an object with only
    // finishReason leaves mask0 at 0xfffffffd, and the defaults constructor then gives content its
    // default of null because bit 0 is still set.
    if (mask0 == 0xfffffffc.toInt()) {
      return GeminiCandidate(
        content = content,
        finishReason = finishReason
      )
    }
    val localConstructor: Constructor<GeminiCandidate> = this.constructorRef ?:
        GeminiCandidate::class.java.getDeclaredConstructor(GeminiContent::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    return localConstructor.newInstance(
        content,
        finishReason,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiCandidate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("content")
    nullableGeminiContentAdapter.toJson(writer, value_.content)
    writer.name("finishReason")
    nullableStringAdapter.toJson(writer, value_.finishReason)
    writer.endObject()
  }
}
