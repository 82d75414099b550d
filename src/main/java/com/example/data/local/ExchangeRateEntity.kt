package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import com.example.util.AppDateFormatter

/**
 * lastUpdatedTimestamp falls back to construction time when no value is passed.
 */
@Entity(tableName = "exchange_rates")
data class ExchangeRateEntity(
    @PrimaryKey val currencyCode: String,
    val rateToday: Double,
    val rateTomorrow: Double? = null,
    val isTomorrowAvailable: Boolean = false,
    val valueDateToday: String = "",
    val valueDateTomorrow: String = "",
    val changePercent: Double = 0.0,
    val lastUpdatedTimestamp: Long = System.currentTimeMillis()
) {
    fun toDomainModel(): ExchangeRate {
        // An unrecognised currency code maps to USD instead of failing, so every stored row still
        // yields a domain model.
        val type = CurrencyType.entries.find { it.code == currencyCode } ?: CurrencyType.USD

        // Truth check: Check if "Tomorrow" date is actually tomorrow or already today/passed.
        // If tomorrow's date is equal to or earlier than today, promote tomorrow's rates/dates
        var activeRateToday = rateToday
        var activeDateToday = valueDateToday
        // The tomorrow fields start cleared and are filled only when the check below passes, so a
        // null, zero or negative rate reads as unavailable.
        var cleanTomorrowRate: Double? = null
        var cleanIsTomorrowAvailable = false
        var cleanValueDateTomorrow = ""

        // Tomorrow's data is only kept when it is flagged available and has a positive rate
        if (isTomorrowAvailable && rateTomorrow != null && rateTomorrow > 0.0) {
            cleanTomorrowRate = rateTomorrow
            cleanIsTomorrowAvailable = true
            cleanValueDateTomorrow = valueDateTomorrow
            val parsedCal = AppDateFormatter.parseToCalendar(valueDateTomorrow)
            // A tomorrow date that fails to parse is kept as tomorrow and never promoted.
            if (parsedCal != null) {
                // If tomorrow is today or in the past, it means we need to promote it!
                if (AppDateFormatter.isDateTodayOrPast(valueDateTomorrow)) {
                    // Once the tomorrow date has arrived, its rate and date replace today's and
                    // the tomorrow slot is emptied.
                    activeRateToday = rateTomorrow
                    activeDateToday = valueDateTomorrow
                    cleanTomorrowRate = null // reset since promoted
                    cleanIsTomorrowAvailable = false
                    cleanValueDateTomorrow = ""
                }
            }
        }

        return ExchangeRate(
            currency = type,
            rateToday = activeRateToday,
            rateTomorrow = cleanTomorrowRate,
            isTomorrowAvailable = cleanIsTomorrowAvailable,
            valueDateToday = activeDateToday,
            valueDateTomorrow = cleanValueDateTomorrow,
            changePercent = changePercent,
            lastUpdatedTimestamp = lastUpdatedTimestamp
        )
    }

    companion object {
        fun fromDomainModel(rate: ExchangeRate): ExchangeRateEntity {
            return ExchangeRateEntity(
                currencyCode = rate.currency.code,
                rateToday = rate.rateToday,
                rateTomorrow = rate.rateTomorrow,
                isTomorrowAvailable = rate.isTomorrowAvailable,
                valueDateToday = rate.valueDateToday,
                valueDateTomorrow = rate.valueDateTomorrow,
                changePercent = rate.changePercent,
                lastUpdatedTimestamp = rate.lastUpdatedTimestamp
            )
        }
    }
}
