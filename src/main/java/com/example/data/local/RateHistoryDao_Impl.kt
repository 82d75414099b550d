/*
 * Implements RateHistoryDao: one insert adapter takes whole lists of rows, clearHistory empties
 * the table, and three reads share __readRateHistory and return rows newest first by timestamp.
 * getAllHistory is a Flow that queries again whenever rate_history changes, while
 * getAllHistoryList and getHistoryForCurrency are one-shot suspending reads. Writes run as write
 * transactions through performSuspending.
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
public class RateHistoryDao_Impl(
  __db: RoomDatabase,
) : RateHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRateHistoryEntity: EntityInsertAdapter<RateHistoryEntity>
  init {
    this.__db = __db
    // nullif turns an id of 0 into NULL, so SQLite assigns a fresh id and each insert adds a row.
    this.__insertAdapterOfRateHistoryEntity = object : EntityInsertAdapter<RateHistoryEntity>() {
      // OR REPLACE applies when a nonzero id is given: a row with that id is deleted and the new
      // values take its place instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rate_history` (`id`,`currencyCode`,`rate`,`source`,`timestamp`,`dateFormatted`,`timeFormatted`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RateHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.currencyCode)
        statement.bindDouble(3, entity.rate)
        statement.bindText(4, entity.source)
        statement.bindLong(5, entity.timestamp)
        statement.bindText(6, entity.dateFormatted)
        statement.bindText(7, entity.timeFormatted)
      }
    }
  }

  public override fun getAllHistory(): Flow<List<RateHistoryEntity>> {
    val _sql: String = "SELECT * FROM rate_history ORDER BY timestamp DESC"
    // Not run in a transaction; Room re-runs the block each time the invalidation tracker reports
    // a change to rate_history.
    return createFlow(__db, false, arrayOf("rate_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRateHistory(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllHistoryList(): List<RateHistoryEntity> {
    val _sql: String = "SELECT * FROM rate_history ORDER BY timestamp DESC"
    // Read-only and outside a transaction; it returns the same ordering as the Flow, but as a
    // single snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRateHistory(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHistoryForCurrency(currencyCode: String): List<RateHistoryEntity> {
    val _sql: String = "SELECT * FROM rate_history WHERE currencyCode = ? ORDER BY timestamp DESC"
    // = on TEXT uses SQLite's default binary collation, so the match is case-sensitive; a code
    // with no rows gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, currencyCode)
        __readRateHistory(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole list is inserted in one transaction, so an exception on any row rolls back the
   * batch; an empty list writes nothing.
   */
  public override suspend fun insertHistory(historyList: List<RateHistoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRateHistoryEntity.insert(_connection, historyList)
  }

  public override suspend fun clearHistory(): Unit {
    val _sql: String = "DELETE FROM rate_history"
    // Deletes every row; because the id column is AUTOINCREMENT, SQLite does not reuse ids already
    // handed out, even after the table is emptied.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so one step() runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Columns are found by name, so the order of SELECT * does not matter.
   */
  private fun __readRateHistory(_stmt: SQLiteStatement): List<RateHistoryEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currencyCode")
    val _columnIndexOfRate: Int = getColumnIndexOrThrow(_stmt, "rate")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfDateFormatted: Int = getColumnIndexOrThrow(_stmt, "dateFormatted")
    val _columnIndexOfTimeFormatted: Int = getColumnIndexOrThrow(_stmt, "timeFormatted")
    val _result: MutableList<RateHistoryEntity> = mutableListOf()
    // Walks the result once in the order the query gave; the caller still owns the statement and
    // closes it.
    while (_stmt.step()) {
      val _item: RateHistoryEntity = RateHistoryEntity(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getText(_columnIndexOfCurrencyCode),
        _stmt.getDouble(_columnIndexOfRate),
        _stmt.getText(_columnIndexOfSource),
        _stmt.getLong(_columnIndexOfTimestamp),
        _stmt.getText(_columnIndexOfDateFormatted),
        _stmt.getText(_columnIndexOfTimeFormatted)
      )
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty list: the database's getRequiredTypeConverterClasses registers this DAO with no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
