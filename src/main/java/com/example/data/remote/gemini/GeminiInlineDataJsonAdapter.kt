/*
 * Converts GeminiInlineData to and from a JSON object with the keys mimeType and data. fromJson
 * reads the object once through one shared String adapter and builds the value only after the
 * closing brace. toJson writes both keys in a fixed order.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [GeminiInlineData].
 *
 * Both properties are non-null: `fromJson` throws when either is missing
 * or null.
 */
class GeminiInlineDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GeminiInlineData>() {
    /**
     * selectName returns the index into this list, so 0 is mimeType and 1 is data; the when
     * branches below depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mimeType", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "mimeType")

    override fun fromJson(reader: JsonReader): GeminiInlineData {
        var mimeType: String? = null
        var data: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, but an explicit JSON null fails at
            // once.
            when (reader.selectName(options)) {
                0 -> {
                    mimeType = stringAdapter.fromJson(reader)
                    if (mimeType == null) {
                        throw Util.unexpectedNull("mimeType", "mimeType", reader)
                    }
                }
                1 -> {
                    data = stringAdapter.fromJson(reader)
                    if (data == null) {
                        throw Util.unexpectedNull("data_", "data", reader)
                    }
                }
                -1 -> {
                    // An unknown key is skipped along with its whole value, so extra fields are
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key that never appeared leaves its local null, and that is reported here as a missing
        // property.
        return GeminiInlineData(
            mimeType = mimeType ?: throw Util.missingProperty("mimeType", "mimeType", reader),
            data = data ?: throw Util.missingProperty("data_", "data", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: GeminiInlineData?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this order, while fromJson accepts them in any order.
        writer.beginObject()
        writer.name("mimeType")
        stringAdapter.toJson(writer, value_.mimeType)
        writer.name("data")
        stringAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(38) {
            append("GeneratedJsonAdapter(").append("GeminiInlineData").append(')')
        }
}
