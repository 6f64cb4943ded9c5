/*
 * Stores and reads rows of the local_private_state table, which keeps a JSON value, a version and
 * an update time per key. Every DAO call is suspending: it takes a Continuation and hands its work
 * to DBUtil on a connection from the shared RoomDatabase. The raw methods run SQL directly, while
 * value, put and all run the interface's own default bodies inside one transaction, so the several
 * calls those bodies may make see a consistent state. Single-row writes reuse the insert adapter
 * built in the constructor.
 */
package com.valtavia.daybook.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "this-escape"})
public final class LocalPrivateStateDao_Impl implements LocalPrivateStateDao {
  private final RoomDatabase __db;

  // Reused by every rawPut; OR REPLACE makes an insert that conflicts with an existing row
  // overwrite it instead of failing.
  private final EntityInsertAdapter<LocalPrivateStateEntity> __insertAdapterOfLocalPrivateStateEntity;

  public LocalPrivateStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfLocalPrivateStateEntity = new EntityInsertAdapter<LocalPrivateStateEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `local_private_state` (`key`,`valueJson`,`version`,`updatedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalPrivateStateEntity entity) {
        // Bind positions must match the column list in createQuery (key 1, valueJson 2, version 3,
        // updatedAt 4); nulls are bound explicitly because bindText takes no null.
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getKey());
        }
        if (entity.getValueJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getValueJson());
        }
        statement.bindLong(3, entity.getVersion());
        statement.bindLong(4, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object rawPut(final LocalPrivateStateEntity value,
      final Continuation<? super Unit> $completion) {
    // A null entity fails at once, before any connection is taken.
    if (value == null) throw new NullPointerException();
    // false means not read-only and true means wrap in a transaction, so the insert commits as a
    // unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfLocalPrivateStateEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object value(final String key,
      final Continuation<? super LocalPrivateStateEntity> $completion) {
    // The lookup logic itself lives in the default method of LocalPrivateStateDao; this only adds
    // the transaction around it.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> LocalPrivateStateDao.super.value(key, __cont), $completion);
  }

  @Override
  public Object put(final LocalPrivateStateEntity value, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> LocalPrivateStateDao.super.put(value, __cont), $completion);
  }

  @Override
  public Object all(final Continuation<? super List<LocalPrivateStateEntity>> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> LocalPrivateStateDao.super.all(__cont), $completion);
  }

  @Override
  public Object rawValue(final String key,
      final Continuation<? super LocalPrivateStateEntity> $completion) {
    final String _sql = "SELECT * FROM local_private_state WHERE `key`=? LIMIT 1";
    // Read-only and without a transaction, since it is a single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null key binds NULL, and `key`=NULL is never true in SQL, so the call then yields
        // null.
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        // Columns are found by name, so the order of SELECT * does not matter; a missing column
        // throws.
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final int _columnIndexOfValueJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "valueJson");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final LocalPrivateStateEntity _result;
        if (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpValueJson;
          if (_stmt.isNull(_columnIndexOfValueJson)) {
            _tmpValueJson = null;
          } else {
            _tmpValueJson = _stmt.getText(_columnIndexOfValueJson);
          }
          final long _tmpVersion;
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new LocalPrivateStateEntity(_tmpKey,_tmpValueJson,_tmpVersion,_tmpUpdatedAt);
        } else {
          // No matching row yields null rather than an exception.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object keys(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT `key` FROM local_private_state ORDER BY `key`";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Keys come back in ascending order; a NULL key is kept as a null element, and an empty
        // table gives an empty list.
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteChunks(final String prefix, final Continuation<? super Unit> $completion) {
    // Prefix match without LIKE, so % and _ in the prefix are literal. With prefix "chunk:"
    // (length 6), key "chunk:7" yields substr "chunk:" and is deleted, while "chunk" yields
    // "chunk" and stays. A null prefix makes the comparison NULL, so nothing is deleted.
    final String _sql = "DELETE FROM local_private_state WHERE substr(`key`,1,length(?))=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (prefix == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, prefix);
        }
        // The same prefix fills both placeholders: once for the length, once for the comparison.
        _argIndex = 2;
        if (prefix == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, prefix);
        }
        // A DELETE returns no rows, so one step runs it.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // An empty list: this DAO needs no type converters.
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
