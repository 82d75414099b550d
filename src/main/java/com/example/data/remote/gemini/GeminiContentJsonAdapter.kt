/*
 * Reads and writes GeminiContent as a JSON object with role and parts, using a nullable string
 * adapter for role and a list-of-GeminiPart adapter for parts. Only role is tracked in the mask,
 * because parts has no default: a null parts value fails at once, and a missing one fails after
 * the object is closed. When role is absent, the reflective defaults constructor makes role
 * "user"; when role is present, even as null, the plain constructor keeps the value that was read.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GeminiContentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeminiContent>() {
  private val options: JsonReader.Options = JsonReader.Options.of("role", "parts")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "role")

  private val listOfGeminiPartAdapter: JsonAdapter<List<GeminiPart>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GeminiPart::class.java), emptySet(),
      "parts")

  @Volatile
  private var constructorRef: Constructor<GeminiContent>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("GeminiContent").append(')')
    }

  public override fun fromJson(reader: JsonReader): GeminiContent {
    var mask0 = -1
    var role: String? = null
    var parts: List<GeminiPart>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // role
          role = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // No mask bit is cleared for parts; the null check turns a JSON null into an exception
        // that names parts.
        1 -> {
          // parts
          parts = listOfGeminiPartAdapter.fromJson(reader) ?: throw Util.unexpectedNull("parts",
              "parts", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"role":null,"parts":[]} clears bit 0 and gives 0xfffffffe, so role stays null
    // rather than becoming "user".
    if (mask0 == 0xfffffffe.toInt()) {
      return GeminiContent(
        role = role,
        parts = parts ?: throw Util.missingProperty("parts", "parts", reader)
      )
    }
    val localConstructor: Constructor<GeminiContent> = this.constructorRef ?:
        GeminiContent::class.java.getDeclaredConstructor(String::class.java, List::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
        it }
    // mask0 is still -1 here, so bit 0 asks the constructor for the role default; parts is checked
    // for absence again on this path.
    return localConstructor.newInstance(
        role,
        parts ?: throw Util.missingProperty("parts", "parts", reader),
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiContent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("role")
    nullableStringAdapter.toJson(writer, value_.role)
    writer.name("parts")
    listOfGeminiPartAdapter.toJson(writer, value_.parts)
    writer.endObject()
  }
}
