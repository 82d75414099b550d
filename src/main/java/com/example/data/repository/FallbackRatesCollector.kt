/*
 * Turns each emitted list of stored rate rows into domain rates and forwards them to the wrapped
 * collector, one emission out per emission in. Rows are deduplicated by currency code and
 * converted, then ordered by currency; if no rows arrive, the repository's fallback list is sent
 * whole instead.
 */
package com.example.data.repository

import com.example.data.local.ExchangeRateEntity
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import kotlinx.coroutines.flow.FlowCollector

class FallbackRatesCollector(private val collector: FlowCollector<List<ExchangeRate>>) : FlowCollector<List<ExchangeRateEntity>> {
    override suspend fun emit(value: List<ExchangeRateEntity>) {
        val entities = value.distinctBy { it.currencyCode }
        val models = if (entities.isEmpty()) {
            ExchangeRateRepository.initialFallbackRates
        } else {
            // Deduplicating again after conversion keeps only the first rate when two codes
            // convert to the same currency.
            val dbRates = entities.map { it.toDomainModel() }.distinctBy { it.currency }
            val ordered = listOf(CurrencyType.USD, CurrencyType.EUR, CurrencyType.USDT, CurrencyType.CUSTOM)
            // One rate per currency in fixed order; stored rates win, missing ones come from the fallback list
            ordered.mapNotNull { currency ->
                dbRates.find { it.currency == currency }
                    ?: ExchangeRateRepository.initialFallbackRates.find { it.currency == currency }
            }
        }
        collector.emit(models)
    }
}
