/*
 * Retrofit endpoint: a suspending GET of the current rates, decoded into UsdtApiResponse.
 */
package com.example.data.remote

import retrofit2.http.GET

interface UsdtApiService {
    @GET("api/v1/rates/current")
    suspend fun getUsdtRates(): UsdtApiResponse
}
