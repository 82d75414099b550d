/*
 * Answers the preference DAO against a RoomDatabase with one key-bound SELECT for both reads and a
 * single insert adapter for writes. getPreference wraps the query in a Flow that reruns it
 * whenever user_preferences changes. getPreferenceDirect runs it once on a read-only connection,
 * and setPreference inserts on a write connection inside a transaction. Reads close their prepared
 * statement in finally and treat a missing row and a NULL value alike as null.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class UserPreferenceDao_Impl(
  __db: RoomDatabase,
) : UserPreferenceDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every setPreference call; it holds the INSERT OR REPLACE
   * statement and the binding for one entity.
   */
  private val __insertAdapterOfUserPreferenceEntity: EntityInsertAdapter<UserPreferenceEntity>
  init {
    this.__db = __db
    // REPLACE on the key column, so setting a key again overwrites its value.
    this.__insertAdapterOfUserPreferenceEntity = object : EntityInsertAdapter<UserPreferenceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_preferences` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserPreferenceEntity) {
        // Placeholders are 1-based and follow the column list in createQuery: key at 1, value at
        // 2.
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  public override fun getPreference(key: String): Flow<String?> {
    val _sql: String = "SELECT value FROM user_preferences WHERE `key` = ?"
    // The false means each run of the query is not wrapped in a transaction; the table list is
    // what the flow watches to know when to rerun.
    return createFlow(__db, false, arrayOf("user_preferences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        // No row, or a NULL value, reads as null.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when step or getText throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getPreferenceDirect(key: String): String? {
    val _sql: String = "SELECT value FROM user_preferences WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPreference(preference: UserPreferenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserPreferenceEntity.insert(_connection, preference)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
