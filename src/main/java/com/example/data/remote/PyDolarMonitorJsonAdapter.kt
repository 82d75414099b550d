/*
 * Reads and writes PyDolarMonitor as a flat JSON object by matching keys against a fixed option
 * table and passing each value to a nullable Double or String adapter taken from the Moshi
 * instance. fromJson starts every field at null, so keys that never appear stay null, and unknown
 * keys are skipped. toJson writes all four keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PyDolarMonitorJsonAdapter(moshi: Moshi) : JsonAdapter<PyDolarMonitor>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches 0 to 3
     * must follow this order; reordering one list without the other sends values to the wrong
     * field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("price",
        "price_old", "change", "last_update")

    /**
     * Boxed Double type so the field can hold null; this one adapter is shared by price, price_old
     * and change.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "price")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "lastUpdate")

    override fun toString(): String =
        buildString(36) {
            append("GeneratedJsonAdapter(").append("PyDolarMonitor").append(')') }

    override fun fromJson(reader: JsonReader): PyDolarMonitor {
        var price: Double? = null
        var priceOld: Double? = null
        var change: Double? = null
        var lastUpdate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    price = nullableDoubleAdapter.fromJson(reader)
                }
                1 -> {
                    priceOld = nullableDoubleAdapter.fromJson(reader)
                }
                2 -> {
                    change = nullableDoubleAdapter.fromJson(reader)
                }
                3 -> {
                    lastUpdate = nullableStringAdapter.fromJson(reader)
                }
                -1 -> {
                    // For an unmatched key, both the name and its value are consumed so the reader
                    // lines up on the next property before hasNext runs.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PyDolarMonitor(
            price = price,
            priceOld = priceOld,
            change = change,
            lastUpdate = lastUpdate
        )
    }

    override fun toJson(writer: JsonWriter, value_: PyDolarMonitor?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("price")
        nullableDoubleAdapter.toJson(writer, value_.price)
        writer.name("price_old")
        nullableDoubleAdapter.toJson(writer, value_.priceOld)
        writer.name("change")
        nullableDoubleAdapter.toJson(writer, value_.change)
        writer.name("last_update")
        nullableStringAdapter.toJson(writer, value_.lastUpdate)
        writer.endObject()
    }
}
