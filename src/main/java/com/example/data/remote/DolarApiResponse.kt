/*
 * Holds one rate entry from DolarApi: four text fields and three Double fields, all nullable, so a
 * missing or null key never fails construction.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DolarApiResponse(
    @Json(name = "fuente") val fuente: String?,
    @Json(name = "nombre") val nombre: String?,
    @Json(name = "moneda") val moneda: String?,
    @Json(name = "compra") val compra: Double?,
    @Json(name = "venta") val venta: Double?,
    @Json(name = "promedio") val promedio: Double?,
    @Json(name = "fechaActualizacion") val fechaActualizacion: String?
)
