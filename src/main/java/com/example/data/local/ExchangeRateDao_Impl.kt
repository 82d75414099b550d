/*
 * Runs the exchange_rates queries against a RoomDatabase by binding and reading SQLite statements
 * directly. Both insert calls share one adapter that writes all eight fields of an
 * ExchangeRateEntity. The two select calls repeat the same row-to-entity mapping: one as a Flow
 * that runs the query again when the table changes, and one as a single read. Writes and deletes
 * run through performSuspending in a writable transaction, and each prepared statement is closed
 * in a finally block, so a failing step still releases it.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class ExchangeRateDao_Impl(
  __db: RoomDatabase,
) : ExchangeRateDao {
  /**
   * The database that every call prepares its statements on, set once in init from the constructor
   * argument of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insertRates and insertRate, so both write the same eight
   * columns in the same order.
   */
  private val __insertAdapterOfExchangeRateEntity: EntityInsertAdapter<ExchangeRateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfExchangeRateEntity = object : EntityInsertAdapter<ExchangeRateEntity>() {
      // With OR REPLACE, a row whose key clashes with a stored one replaces it instead of failing.
      // The column list fixes the placeholder order, 1 to 8, that bind follows.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `exchange_rates` (`currencyCode`,`rateToday`,`rateTomorrow`,`isTomorrowAvailable`,`valueDateToday`,`valueDateTomorrow`,`changePercent`,`lastUpdatedTimestamp`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and must match the column list in createQuery; moving a
      // column there without moving its bind here would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ExchangeRateEntity) {
        statement.bindText(1, entity.currencyCode)
        statement.bindDouble(2, entity.rateToday)
        // rateTomorrow is the only nullable field, so it alone needs bindNull when it is absent.
        val _tmpRateTomorrow: Double? = entity.rateTomorrow
        if (_tmpRateTomorrow == null) {
          statement.bindNull(3)
        } else {
          statement.bindDouble(3, _tmpRateTomorrow)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the queries below
        // reverse this when reading.
        val _tmp: Int = if (entity.isTomorrowAvailable) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.valueDateToday)
        statement.bindText(6, entity.valueDateTomorrow)
        statement.bindDouble(7, entity.changePercent)
        statement.bindLong(8, entity.lastUpdatedTimestamp)
      }
    }
  }

  /**
   * The whole list is written in one writable transaction, so a failure partway through leaves
   * none of its rows saved; an empty list writes nothing.
   */
  public override suspend fun insertRates(rates: List<ExchangeRateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExchangeRateEntity.insert(_connection, rates)
  }

  public override suspend fun insertRate(rate: ExchangeRateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExchangeRateEntity.insert(_connection, rate)
  }

  /**
   * The Flow runs the query when it is collected and again whenever the exchange_rates table
   * changes, for example after insertRate or clearAll.
   */
  public override fun getAllRates(): Flow<List<ExchangeRateEntity>> {
    val _sql: String = "SELECT * FROM exchange_rates"
    return createFlow(__db, false, arrayOf("exchange_rates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so their order in the table does not matter; a missing
        // column throws instead of reading the wrong one.
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currencyCode")
        val _columnIndexOfRateToday: Int = getColumnIndexOrThrow(_stmt, "rateToday")
        val _columnIndexOfRateTomorrow: Int = getColumnIndexOrThrow(_stmt, "rateTomorrow")
        val _columnIndexOfIsTomorrowAvailable: Int = getColumnIndexOrThrow(_stmt, "isTomorrowAvailable")
        val _columnIndexOfValueDateToday: Int = getColumnIndexOrThrow(_stmt, "valueDateToday")
        val _columnIndexOfValueDateTomorrow: Int = getColumnIndexOrThrow(_stmt, "valueDateTomorrow")
        val _columnIndexOfChangePercent: Int = getColumnIndexOrThrow(_stmt, "changePercent")
        val _columnIndexOfLastUpdatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedTimestamp")
        val _result: MutableList<ExchangeRateEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: ExchangeRateEntity
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpRateToday: Double
          _tmpRateToday = _stmt.getDouble(_columnIndexOfRateToday)
          val _tmpRateTomorrow: Double?
          if (_stmt.isNull(_columnIndexOfRateTomorrow)) {
            _tmpRateTomorrow = null
          } else {
            _tmpRateTomorrow = _stmt.getDouble(_columnIndexOfRateTomorrow)
          }
          val _tmpIsTomorrowAvailable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTomorrowAvailable).toInt()
          // Any non-zero value reads as true: 1 gives true, and 0 gives false.
          _tmpIsTomorrowAvailable = _tmp != 0
          val _tmpValueDateToday: String
          _tmpValueDateToday = _stmt.getText(_columnIndexOfValueDateToday)
          val _tmpValueDateTomorrow: String
          _tmpValueDateTomorrow = _stmt.getText(_columnIndexOfValueDateTomorrow)
          val _tmpChangePercent: Double
          _tmpChangePercent = _stmt.getDouble(_columnIndexOfChangePercent)
          val _tmpLastUpdatedTimestamp: Long
          _tmpLastUpdatedTimestamp = _stmt.getLong(_columnIndexOfLastUpdatedTimestamp)
          _item = ExchangeRateEntity(_tmpCurrencyCode,_tmpRateToday,_tmpRateTomorrow,_tmpIsTomorrowAvailable,_tmpValueDateToday,_tmpValueDateTomorrow,_tmpChangePercent,_tmpLastUpdatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getAllRates, but as one read-only call outside a transaction that
   * returns once and does not watch for changes.
   */
  public override suspend fun getAllRatesList(): List<ExchangeRateEntity> {
    val _sql: String = "SELECT * FROM exchange_rates"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currencyCode")
        val _columnIndexOfRateToday: Int = getColumnIndexOrThrow(_stmt, "rateToday")
        val _columnIndexOfRateTomorrow: Int = getColumnIndexOrThrow(_stmt, "rateTomorrow")
        val _columnIndexOfIsTomorrowAvailable: Int = getColumnIndexOrThrow(_stmt, "isTomorrowAvailable")
        val _columnIndexOfValueDateToday: Int = getColumnIndexOrThrow(_stmt, "valueDateToday")
        val _columnIndexOfValueDateTomorrow: Int = getColumnIndexOrThrow(_stmt, "valueDateTomorrow")
        val _columnIndexOfChangePercent: Int = getColumnIndexOrThrow(_stmt, "changePercent")
        val _columnIndexOfLastUpdatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedTimestamp")
        val _result: MutableList<ExchangeRateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExchangeRateEntity
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpRateToday: Double
          _tmpRateToday = _stmt.getDouble(_columnIndexOfRateToday)
          val _tmpRateTomorrow: Double?
          if (_stmt.isNull(_columnIndexOfRateTomorrow)) {
            _tmpRateTomorrow = null
          } else {
            _tmpRateTomorrow = _stmt.getDouble(_columnIndexOfRateTomorrow)
          }
          val _tmpIsTomorrowAvailable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTomorrowAvailable).toInt()
          _tmpIsTomorrowAvailable = _tmp != 0
          val _tmpValueDateToday: String
          _tmpValueDateToday = _stmt.getText(_columnIndexOfValueDateToday)
          val _tmpValueDateTomorrow: String
          _tmpValueDateTomorrow = _stmt.getText(_columnIndexOfValueDateTomorrow)
          val _tmpChangePercent: Double
          _tmpChangePercent = _stmt.getDouble(_columnIndexOfChangePercent)
          val _tmpLastUpdatedTimestamp: Long
          _tmpLastUpdatedTimestamp = _stmt.getLong(_columnIndexOfLastUpdatedTimestamp)
          _item = ExchangeRateEntity(_tmpCurrencyCode,_tmpRateToday,_tmpRateTomorrow,_tmpIsTomorrowAvailable,_tmpValueDateToday,_tmpValueDateTomorrow,_tmpChangePercent,_tmpLastUpdatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByCode(code: String): Unit {
    val _sql: String = "DELETE FROM exchange_rates WHERE currencyCode = ?"
    // Binds code to the single placeholder at index 1; a code with no stored row deletes nothing
    // and does not fail.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, code)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM exchange_rates"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With no WHERE clause this removes every row, and collectors of getAllRates then receive
        // an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field maps straight to a SQLite text, real or integer column, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
