/*
 * Describes the schema to Room and hands out the four DAO implementations: the open delegate
 * creates and drops the four tables, stores the identity hash and, on each open, checks the live
 * tables against the expected column layout. Each DAO is built lazily on first access, given this
 * database, and reused afterwards. The invalidation tracker lists the same four tables, which lets
 * the DAOs' Flows query again after writes. Any change to a table must be made in createAllTables,
 * in onValidateSchema and in these table lists together, or opening the database fails validation.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Room.databaseBuilder finds this class by name (TasaYaDatabase + "_Impl") at run time.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TasaYaDatabase_Impl : TasaYaDatabase() {
  /**
   * lazy uses its default synchronized mode, so concurrent first calls to exchangeRateDao() still
   * build only one instance.
   */
  private val _exchangeRateDao: Lazy<ExchangeRateDao> = lazy {
    ExchangeRateDao_Impl(this)
  }

  private val _paymentMethodDao: Lazy<PaymentMethodDao> = lazy {
    PaymentMethodDao_Impl(this)
  }

  private val _userPreferenceDao: Lazy<UserPreferenceDao> = lazy {
    UserPreferenceDao_Impl(this)
  }

  private val _rateHistoryDao: Lazy<RateHistoryDao> = lazy {
    RateHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 of the schema; a stored hash that differs means another schema, which the builder's
    // destructive fallback recreates.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "793f85991ff90bbd49dc696e24293d70", "793f85991ff90bbd49dc696e24293d70") {
      // Runs only when the database file is new; the master table and its hash row are written
      // last, after the four entity tables.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Keyed by the currency code text, and rateTomorrow is the only column of the four tables
        // that may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exchange_rates` (`currencyCode` TEXT NOT NULL, `rateToday` REAL NOT NULL, `rateTomorrow` REAL, `isTomorrowAvailable` INTEGER NOT NULL, `valueDateToday` TEXT NOT NULL, `valueDateTomorrow` TEXT NOT NULL, `changePercent` REAL NOT NULL, `lastUpdatedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`currencyCode`))")
        // AUTOINCREMENT here is what makes nullif(?, 0) in PaymentMethodDao_Impl produce ids that
        // are never reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payment_methods` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `currency` TEXT NOT NULL, `bankCode` TEXT NOT NULL, `bankName` TEXT NOT NULL, `idDocument` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `accountNumber` TEXT NOT NULL, `accountHolder` TEXT NOT NULL, `emailOrNote` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_preferences` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rate_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `currencyCode` TEXT NOT NULL, `rate` REAL NOT NULL, `source` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `dateFormatted` TEXT NOT NULL, `timeFormatted` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The single row written here holds the identity hash that later opens compare with the
        // one passed to RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '793f85991ff90bbd49dc696e24293d70')")
      }

      // Drops only the four entity tables; room_master_table is left in place and its row is
      // written again by createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `exchange_rates`")
        connection.execSQL("DROP TABLE IF EXISTS `payment_methods`")
        connection.execSQL("DROP TABLE IF EXISTS `user_preferences`")
        connection.execSQL("DROP TABLE IF EXISTS `rate_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection; the Flow queries of the DAOs depend on it to
        // learn about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table's expected layout is compared with what the connection reports; the first
      // mismatch returns a failure holding both descriptions and leaves later tables unchecked,
      // and success needs all four tables to match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsExchangeRates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, NOT NULL, primary key position and default;
        // currencyCode is the single primary key column at position 1, the others have 0.
        _columnsExchangeRates.put("currencyCode", TableInfo.Column("currencyCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("rateToday", TableInfo.Column("rateToday", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The nullable flag here must agree with the nullable rateTomorrow in CREATE TABLE, or
        // validation fails.
        _columnsExchangeRates.put("rateTomorrow", TableInfo.Column("rateTomorrow", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("isTomorrowAvailable", TableInfo.Column("isTomorrowAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("valueDateToday", TableInfo.Column("valueDateToday", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("valueDateTomorrow", TableInfo.Column("valueDateTomorrow", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("changePercent", TableInfo.Column("changePercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExchangeRates.put("lastUpdatedTimestamp", TableInfo.Column("lastUpdatedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expects no foreign keys and no indices on this table.
        val _infoExchangeRates: TableInfo = TableInfo("exchange_rates", _columnsExchangeRates, mutableSetOf(), mutableSetOf())
        val _existingExchangeRates: TableInfo = read(connection, "exchange_rates")
        if (!_infoExchangeRates.equals(_existingExchangeRates)) {
          return RoomOpenDelegate.ValidationResult(false, """exchange_rates(com.example.data.local.ExchangeRateEntity).
              | Expected:
              |""".trimMargin() + _infoExchangeRates + """
              |
              | Found:
              |""".trimMargin() + _existingExchangeRates)
        }
        val _columnsPaymentMethods: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPaymentMethods.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // The ten text columns share one shape, TEXT NOT NULL with no key or default, so one loop
        // builds them; each name must match CREATE TABLE exactly.
        for (_name in listOf("title", "type", "currency", "bankCode", "bankName", "idDocument", "phoneNumber", "accountNumber", "accountHolder", "emailOrNote")) {
          _columnsPaymentMethods.put(_name, TableInfo.Column(_name, "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        }
        val _infoPaymentMethods: TableInfo = TableInfo("payment_methods", _columnsPaymentMethods, mutableSetOf(), mutableSetOf())
        val _existingPaymentMethods: TableInfo = read(connection, "payment_methods")
        if (!_infoPaymentMethods.equals(_existingPaymentMethods)) {
          return RoomOpenDelegate.ValidationResult(false, """payment_methods(com.example.data.local.PaymentMethodEntity).
              | Expected:
              |""".trimMargin() + _infoPaymentMethods + """
              |
              | Found:
              |""".trimMargin() + _existingPaymentMethods)
        }
        val _columnsUserPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // key is the primary key, so the table holds one value per key.
        _columnsUserPreferences.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPreferences.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoUserPreferences: TableInfo = TableInfo("user_preferences", _columnsUserPreferences, mutableSetOf(), mutableSetOf())
        val _existingUserPreferences: TableInfo = read(connection, "user_preferences")
        if (!_infoUserPreferences.equals(_existingUserPreferences)) {
          return RoomOpenDelegate.ValidationResult(false, """user_preferences(com.example.data.local.UserPreferenceEntity).
              | Expected:
              |""".trimMargin() + _infoUserPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingUserPreferences)
        }
        val _columnsRateHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the only primary key column; the remaining six follow the rate_history CREATE
        // TABLE.
        _columnsRateHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("currencyCode", TableInfo.Column("currencyCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("rate", TableInfo.Column("rate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("dateFormatted", TableInfo.Column("dateFormatted", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateHistory.put("timeFormatted", TableInfo.Column("timeFormatted", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoRateHistory: TableInfo = TableInfo("rate_history", _columnsRateHistory, mutableSetOf(), mutableSetOf())
        val _existingRateHistory: TableInfo = read(connection, "rate_history")
        if (!_infoRateHistory.equals(_existingRateHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """rate_history(com.example.data.local.RateHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoRateHistory + """
              |
              | Found:
              |""".trimMargin() + _existingRateHistory)
        }
        // Reached only when all four tables matched their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables and no views are tracked, only the four entity tables by name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "exchange_rates", "payment_methods", "user_preferences", "rate_history")
  }

  public override fun clearAllTables() {
    // Empties all four tables while keeping their structure; false says there are no foreign keys
    // to handle while clearing.
    super.performClear(false, "exchange_rates", "payment_methods", "user_preferences", "rate_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Every DAO maps to its companion's list, and each of the four lists is empty.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ExchangeRateDao::class, ExchangeRateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PaymentMethodDao::class, PaymentMethodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserPreferenceDao::class, UserPreferenceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RateHistoryDao::class, RateHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: no auto-migration specs are declared, so createAutoMigrations returns no migrations.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through the lazy above, and later calls return the same
   * instance.
   */
  public override fun exchangeRateDao(): ExchangeRateDao = _exchangeRateDao.value

  public override fun paymentMethodDao(): PaymentMethodDao = _paymentMethodDao.value

  public override fun userPreferenceDao(): UserPreferenceDao = _userPreferenceDao.value

  public override fun rateHistoryDao(): RateHistoryDao = _rateHistoryDao.value
}
