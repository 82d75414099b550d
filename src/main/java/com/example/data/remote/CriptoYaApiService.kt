/*
 * Retrofit endpoint that fetches CriptoYa's BCV rates and parses them into CriptoYaBcvResponse.
 */
package com.example.data.remote

import retrofit2.http.GET

interface CriptoYaApiService {
    @GET("api/bcv")
    suspend fun getBcvRates(): CriptoYaBcvResponse
}
