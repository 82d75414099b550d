/*
 * Converts DolarApiResponse to and from JSON with a streaming reader and writer. fromJson walks
 * each name of one object and maps it through a seven-entry option table to a branch. Each value
 * goes to a shared nullable String or Double adapter from the Moshi instance passed in. toJson
 * writes the seven fields in the table's order. Fields left unset stay null, and unknown keys are
 * skipped, so extra keys in a reply never break parsing.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DolarApiResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DolarApiResponse>() {
  /**
   * Positions here are the branch indices in fromJson, from fuente at 0 to fechaActualizacion at
   * 6, so reordering one means reordering the other.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fuente", "nombre", "moneda",
      "compra", "venta", "promedio", "fechaActualizacion")

  /**
   * This one String adapter reads all four text fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "fuente")

  /**
   * Boxed Double is used so that JSON null gives null, and the one adapter parses compra, venta
   * and promedio.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "compra")

  /**
   * 38 is the exact length: 21 characters for the prefix, 16 for the class name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("DolarApiResponse").append(')') }

  override fun fromJson(reader: JsonReader): DolarApiResponse {
    var fuente: String? = null
    var nombre: String? = null
    var moneda: String? = null
    var compra: Double? = null
    var venta: Double? = null
    var promedio: Double? = null
    var fechaActualizacion: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> fuente = nullableStringAdapter.fromJson(reader)
        1 -> nombre = nullableStringAdapter.fromJson(reader)
        2 -> moneda = nullableStringAdapter.fromJson(reader)
        3 -> compra = nullableDoubleAdapter.fromJson(reader)
        4 -> venta = nullableDoubleAdapter.fromJson(reader)
        5 -> promedio = nullableDoubleAdapter.fromJson(reader)
        // fechaActualizacion stays a raw string, since no date parsing happens here.
        6 -> fechaActualizacion = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DolarApiResponse(
        fuente = fuente,
        nombre = nombre,
        moneda = moneda,
        compra = compra,
        venta = venta,
        promedio = promedio,
        fechaActualizacion = fechaActualizacion,
    )
  }

  override fun toJson(writer: JsonWriter, value_: DolarApiResponse?) {
    if (value_ == null) {
      // Only a null object is rejected; a non-null object whose fields are all null is written
      // normally.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fuente")
    nullableStringAdapter.toJson(writer, value_.fuente)
    writer.name("nombre")
    nullableStringAdapter.toJson(writer, value_.nombre)
    writer.name("moneda")
    nullableStringAdapter.toJson(writer, value_.moneda)
    writer.name("compra")
    nullableDoubleAdapter.toJson(writer, value_.compra)
    writer.name("venta")
    nullableDoubleAdapter.toJson(writer, value_.venta)
    writer.name("promedio")
    nullableDoubleAdapter.toJson(writer, value_.promedio)
    writer.name("fechaActualizacion")
    nullableStringAdapter.toJson(writer, value_.fechaActualizacion)
    writer.endObject()
  }
}
