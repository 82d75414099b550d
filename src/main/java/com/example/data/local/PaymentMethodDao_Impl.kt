/*
 * Implements PaymentMethodDao with explicit SQL over the shared RoomDatabase: three statement
 * adapters built once in init handle insert, update and delete, and one query streams the whole
 * payment_methods table as a Flow. Each write runs through performSuspending as a write inside a
 * transaction, and changing the table makes the Flow from getAllPaymentMethods query again. Insert
 * and update both call __bindColumns for the ten text columns, so their placeholder positions 2 to
 * 11 must keep the same column order as the SQL lists.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class PaymentMethodDao_Impl(
  __db: RoomDatabase,
) : PaymentMethodDao {
  /**
   * Shared by every adapter call and by the Flow query; the adapters keep only SQL and binding
   * logic, and the connection is passed in on each call.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPaymentMethodEntity: EntityInsertAdapter<PaymentMethodEntity>

  private val __deleteAdapterOfPaymentMethodEntity: EntityDeleteOrUpdateAdapter<PaymentMethodEntity>

  private val __updateAdapterOfPaymentMethodEntity: EntityDeleteOrUpdateAdapter<PaymentMethodEntity>
  init {
    this.__db = __db
    // nullif turns an id of 0 into NULL, so a new method gets a generated id.
    this.__insertAdapterOfPaymentMethodEntity = object : EntityInsertAdapter<PaymentMethodEntity>() {
      // OR ABORT means a nonzero id that already exists fails with a constraint error instead of
      // replacing the row; for example id 0 gets the next generated id, while id 5 on a table that
      // already has row 5 aborts.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `payment_methods` (`id`,`title`,`type`,`currency`,`bankCode`,`bankName`,`idDocument`,`phoneNumber`,`accountNumber`,`accountHolder`,`emailOrNote`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentMethodEntity) {
        statement.bindLong(1, entity.id)
        __bindColumns(statement, entity)
      }
    }
    // Delete and update match on the primary key only.
    this.__deleteAdapterOfPaymentMethodEntity = object : EntityDeleteOrUpdateAdapter<PaymentMethodEntity>() {
      // A method whose id has no row deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `payment_methods` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentMethodEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfPaymentMethodEntity = object : EntityDeleteOrUpdateAdapter<PaymentMethodEntity>() {
      // id is written back at position 1 from the same value matched in the WHERE clause at
      // position 12, so an update never moves a row to another id; OR ABORT makes a constraint
      // failure throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `payment_methods` SET `id` = ?,`title` = ?,`type` = ?,`currency` = ?,`bankCode` = ?,`bankName` = ?,`idDocument` = ?,`phoneNumber` = ?,`accountNumber` = ?,`accountHolder` = ?,`emailOrNote` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentMethodEntity) {
        statement.bindLong(1, entity.id)
        __bindColumns(statement, entity)
        // Position 12 is the WHERE id; positions 2 to 11 come from __bindColumns, in the order of
        // the SET list.
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Binds the ten columns after id, at indices 2 to 11.
   */
  private fun __bindColumns(statement: SQLiteStatement, entity: PaymentMethodEntity) {
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.type)
    statement.bindText(4, entity.currency)
    statement.bindText(5, entity.bankCode)
    statement.bindText(6, entity.bankName)
    statement.bindText(7, entity.idDocument)
    statement.bindText(8, entity.phoneNumber)
    statement.bindText(9, entity.accountNumber)
    statement.bindText(10, entity.accountHolder)
    statement.bindText(11, entity.emailOrNote)
  }

  /**
   * Rows come in ascending id order, which with AUTOINCREMENT is the order they were added unless
   * an explicit id was inserted.
   */
  public override fun getAllPaymentMethods(): Flow<List<PaymentMethodEntity>> {
    val _sql: String = "SELECT * FROM payment_methods ORDER BY id ASC"
    // Reruns whenever payment_methods is invalidated by an insert, update or delete.
    return createFlow(__db, false, arrayOf("payment_methods")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column is looked up by name, and a missing column throws instead of returning -1.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfBankCode: Int = getColumnIndexOrThrow(_stmt, "bankCode")
        val _columnIndexOfBankName: Int = getColumnIndexOrThrow(_stmt, "bankName")
        val _columnIndexOfIdDocument: Int = getColumnIndexOrThrow(_stmt, "idDocument")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfAccountNumber: Int = getColumnIndexOrThrow(_stmt, "accountNumber")
        val _columnIndexOfAccountHolder: Int = getColumnIndexOrThrow(_stmt, "accountHolder")
        val _columnIndexOfEmailOrNote: Int = getColumnIndexOrThrow(_stmt, "emailOrNote")
        val _result: MutableList<PaymentMethodEntity> = mutableListOf()
        // step() returns false after the last row, so an empty table gives an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: PaymentMethodEntity = PaymentMethodEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfTitle),
            _stmt.getText(_columnIndexOfType),
            _stmt.getText(_columnIndexOfCurrency),
            _stmt.getText(_columnIndexOfBankCode),
            _stmt.getText(_columnIndexOfBankName),
            _stmt.getText(_columnIndexOfIdDocument),
            _stmt.getText(_columnIndexOfPhoneNumber),
            _stmt.getText(_columnIndexOfAccountNumber),
            _stmt.getText(_columnIndexOfAccountHolder),
            _stmt.getText(_columnIndexOfEmailOrNote)
          )
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rowid of the new row, which is the generated id whenever paymentMethod.id was 0.
   */
  public override suspend fun insertPaymentMethod(paymentMethod: PaymentMethodEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPaymentMethodEntity.insertAndReturnId(_connection, paymentMethod)
  }

  /**
   * The count of changed rows is dropped, so updating an id that is not stored finishes silently.
   */
  public override suspend fun updatePaymentMethod(paymentMethod: PaymentMethodEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPaymentMethodEntity.handle(_connection, paymentMethod)
  }

  public override suspend fun deletePaymentMethod(paymentMethod: PaymentMethodEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPaymentMethodEntity.handle(_connection, paymentMethod)
  }

  public companion object {
    /**
     * Empty list: the database's getRequiredTypeConverterClasses registers this DAO with no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
