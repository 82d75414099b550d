/*
 * Declares the Room database that holds rates, payment methods, preferences and rate history.
 * getDatabase hands out one shared instance per process through double-checked locking.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ExchangeRateEntity::class,
        PaymentMethodEntity::class,
        UserPreferenceEntity::class,
        RateHistoryEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class TasaYaDatabase : RoomDatabase() {
    abstract fun exchangeRateDao(): ExchangeRateDao
    abstract fun paymentMethodDao(): PaymentMethodDao
    abstract fun userPreferenceDao(): UserPreferenceDao
    abstract fun rateHistoryDao(): RateHistoryDao

    companion object {
        /**
         * Volatile makes a finished instance visible to threads that read it on the unlocked fast
         * path.
         */
        @Volatile
        private var INSTANCE: TasaYaDatabase? = null

        fun getDatabase(context: Context): TasaYaDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two first callers share one instance.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TasaYaDatabase::class.java,
                    "tasaya_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
