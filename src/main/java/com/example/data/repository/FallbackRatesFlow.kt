/*
 * Each collection collects the entity source and routes every list through FallbackRatesCollector
 * into the caller's collector.
 */
package com.example.data.repository

import com.example.data.local.ExchangeRateEntity
import com.example.data.model.ExchangeRate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FallbackRatesFlow(private val source: Flow<List<ExchangeRateEntity>>) : Flow<List<ExchangeRate>> {
    override suspend fun collect(collector: FlowCollector<List<ExchangeRate>>) {
        source.collect(FallbackRatesCollector(collector))
    }
}
