/*
 * Maps UsdtBcvDetail to and from a JSON object whose only known key is rate, using a nullable
 * Double adapter. fromJson tolerates a missing rate or extra keys, and toJson writes rate once the
 * value is checked to be non-null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UsdtBcvDetailJsonAdapter(moshi: Moshi) : JsonAdapter<UsdtBcvDetail>() {
    private val options: JsonReader.Options = JsonReader.Options.of("rate")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "rate")

    override fun toString(): String =
        buildString(35) {
            append("GeneratedJsonAdapter(").append("UsdtBcvDetail").append(')') }

    override fun fromJson(reader: JsonReader): UsdtBcvDetail {
        var rate: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    rate = nullableDoubleAdapter.fromJson(reader)
                }
                -1 -> {
                    // Skipping the name and then the value keeps the reader on the next property,
                    // so for example {"rate":36.5,"extra":1} yields a rate of 36.5.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return UsdtBcvDetail(
            rate = rate
        )
    }

    override fun toJson(writer: JsonWriter, value_: UsdtBcvDetail?) {
        // A null root throws instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rate")
        nullableDoubleAdapter.toJson(writer, value_.rate)
        writer.endObject()
    }
}
