package com.valtavia.daybook.data;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Reads the outbox, pending_changes and sync_state tables and maps each row to its entity. Columns
 * are found by name, so a query's result may list them in any order. Every statement is closed in
 * a finally block, even when stepping or mapping throws.
 */
public final class LedgerDao_Impl implements LedgerDao {
  /**
   * One converter instance serves every query and every row, so the status conversion must not
   * rely on per-call state.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();
  private final RoomDatabase __db;

  /**
   * Returns up to limit outbox rows whose status is PENDING or PUSHING. Rows already marked
   * PUSHING come back again until their status changes.
   */
  @Override
  public Object pending(final int limit, final Continuation<? super List<OutboxEntity>> $completion) {
    // mutationId breaks ties on createdAt, so rows created in the same instant always come back in
    // the same order. With limit 0 the list is empty; in SQLite a negative LIMIT means no upper
    // bound.
    final String _sql = "SELECT * FROM outbox WHERE status IN ('PENDING','PUSHING') ORDER BY createdAt,mutationId LIMIT ?";
    // Runs as a read-only, one-shot suspending query that is not wrapped in a transaction of its
    // own.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The limit is bound as a parameter, never spliced into the SQL text.
        _stmt.bindLong(_argIndex, limit);
        // SELECT * follows the table's column order. Each index is looked up by name, and the
        // lookup throws at once if a column is missing.
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfExpectedVersionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedVersionsJson");
        final int _columnIndexOfDependsOn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dependsOn");
        final int _columnIndexOfOriginalWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalWriterEpoch");
        final int _columnIndexOfOriginalDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalDatasetEpoch");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final List<OutboxEntity> _result = new ArrayList<OutboxEntity>();
        // Each step yields one row. An empty table gives an empty list, never null.
        while (_stmt.step()) {
          final OutboxEntity _item;
          final String _tmpMutationId;
          // Text columns are checked for NULL first, so SQL NULL becomes Java null rather than an
          // empty string.
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final int _tmpSchemaVersion;
          // Integer columns have no NULL check. A NULL here reads as 0, and the cast keeps only
          // the low 32 bits: 4294967297 becomes 1.
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpExpectedVersionsJson;
          if (_stmt.isNull(_columnIndexOfExpectedVersionsJson)) {
            _tmpExpectedVersionsJson = null;
          } else {
            _tmpExpectedVersionsJson = _stmt.getText(_columnIndexOfExpectedVersionsJson);
          }
          final String _tmpDependsOn;
          if (_stmt.isNull(_columnIndexOfDependsOn)) {
            _tmpDependsOn = null;
          } else {
            _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn);
          }
          final long _tmpOriginalWriterEpoch;
          // A long read with no NULL check, so NULL and 0 cannot be told apart.
          _tmpOriginalWriterEpoch = _stmt.getLong(_columnIndexOfOriginalWriterEpoch);
          final String _tmpOriginalDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfOriginalDatasetEpoch)) {
            _tmpOriginalDatasetEpoch = null;
          } else {
            _tmpOriginalDatasetEpoch = _stmt.getText(_columnIndexOfOriginalDatasetEpoch);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final OutboxStatus _tmpStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfStatus);
          }
          // The raw status text, possibly null, is handed to the converter as is. What it returns
          // for null or unknown text is up to the converter.
          _tmpStatus = __ledgerConverters.outbox(_tmp);
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _item = new OutboxEntity(_tmpMutationId,_tmpSchemaVersion,_tmpOperation,_tmpPayloadJson,_tmpExpectedVersionsJson,_tmpDependsOn,_tmpOriginalWriterEpoch,_tmpOriginalDatasetEpoch,_tmpCreatedAt,_tmpStatus,_tmpAttempts,_tmpLastError);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Releasing the statement here covers the normal return and every exception thrown above.
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns every outbox row, whatever its status. It uses the same order as pending(), so the
   * PENDING and PUSHING rows here appear in the same sequence.
   */
  @Override
  public Object allOutbox(final Continuation<? super List<OutboxEntity>> $completion) {
    // No LIMIT, so the whole table is loaded into memory at once.
    final String _sql = "SELECT * FROM outbox ORDER BY createdAt,mutationId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfExpectedVersionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedVersionsJson");
        final int _columnIndexOfDependsOn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dependsOn");
        final int _columnIndexOfOriginalWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalWriterEpoch");
        final int _columnIndexOfOriginalDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalDatasetEpoch");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final List<OutboxEntity> _result = new ArrayList<OutboxEntity>();
        while (_stmt.step()) {
          final OutboxEntity _item;
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final int _tmpSchemaVersion;
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpExpectedVersionsJson;
          if (_stmt.isNull(_columnIndexOfExpectedVersionsJson)) {
            _tmpExpectedVersionsJson = null;
          } else {
            _tmpExpectedVersionsJson = _stmt.getText(_columnIndexOfExpectedVersionsJson);
          }
          final String _tmpDependsOn;
          if (_stmt.isNull(_columnIndexOfDependsOn)) {
            _tmpDependsOn = null;
          } else {
            _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn);
          }
          final long _tmpOriginalWriterEpoch;
          _tmpOriginalWriterEpoch = _stmt.getLong(_columnIndexOfOriginalWriterEpoch);
          final String _tmpOriginalDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfOriginalDatasetEpoch)) {
            _tmpOriginalDatasetEpoch = null;
          } else {
            _tmpOriginalDatasetEpoch = _stmt.getText(_columnIndexOfOriginalDatasetEpoch);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final OutboxStatus _tmpStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfStatus);
          }
          _tmpStatus = __ledgerConverters.outbox(_tmp);
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _item = new OutboxEntity(_tmpMutationId,_tmpSchemaVersion,_tmpOperation,_tmpPayloadJson,_tmpExpectedVersionsJson,_tmpDependsOn,_tmpOriginalWriterEpoch,_tmpOriginalDatasetEpoch,_tmpCreatedAt,_tmpStatus,_tmpAttempts,_tmpLastError);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Emits the number of PENDING and PUSHING outbox rows, and emits again whenever the outbox table
   * changes.
   */
  @Override
  public Flow<Integer> pendingCount() {
    // Uses the same status set as pending(), so this count matches the rows pending() could return
    // when given a large enough limit.
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status IN ('PENDING','PUSHING')";
    // Only writes to "outbox" trigger a re-query. If the filter starts reading another table, that
    // table must be added to this list.
    return FlowUtil.createFlow(__db, false, new String[] {"outbox"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // COUNT(*) always yields exactly one non-NULL row, so in practice the null branch is not
        // reached.
        if (_stmt.step() && !_stmt.isNull(0)) {
          final int _tmp;
          // The count is narrowed to int, which is enough while the table holds fewer than
          // 2147483648 rows.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Emits pending changes in status BLOCKED, CONFLICT or REJECTED, newest update first, and emits
   * again on every pending_changes write.
   */
  @Override
  public Flow<List<PendingChangeEntity>> failedChanges() {
    // Rows with equal updatedAt have no tiebreaker, so their relative order may differ between
    // emissions.
    final String _sql = "SELECT * FROM pending_changes WHERE status IN ('BLOCKED','CONFLICT','REJECTED') ORDER BY updatedAt DESC";
    // Only pending_changes invalidates this flow, so writes to other tables do not re-run it.
    return FlowUtil.createFlow(__db, false, new String[] {"pending_changes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfEntityIdsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entityIdsJson");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfRecommendedAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recommendedAction");
        final int _columnIndexOfResponseJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "responseJson");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<PendingChangeEntity> _result = new ArrayList<PendingChangeEntity>();
        while (_stmt.step()) {
          final PendingChangeEntity _item;
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpEntityIdsJson;
          if (_stmt.isNull(_columnIndexOfEntityIdsJson)) {
            _tmpEntityIdsJson = null;
          } else {
            _tmpEntityIdsJson = _stmt.getText(_columnIndexOfEntityIdsJson);
          }
          final PendingStatus _tmpStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfStatus);
          }
          _tmpStatus = __ledgerConverters.pending(_tmp);
          final String _tmpReason;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason);
          }
          final String _tmpRecommendedAction;
          if (_stmt.isNull(_columnIndexOfRecommendedAction)) {
            _tmpRecommendedAction = null;
          } else {
            _tmpRecommendedAction = _stmt.getText(_columnIndexOfRecommendedAction);
          }
          final String _tmpResponseJson;
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null;
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new PendingChangeEntity(_tmpMutationId,_tmpOperation,_tmpEntityIdsJson,_tmpStatus,_tmpReason,_tmpRecommendedAction,_tmpResponseJson,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Looks up one pending change by mutationId and returns null when nothing matches.
   */
  @Override
  public Object pendingChange(final String id,
      final Continuation<? super PendingChangeEntity> $completion) {
    final String _sql = "SELECT * FROM pending_changes WHERE mutationId=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds SQL NULL. Because "mutationId = NULL" is never true, a null id always
        // yields a null result.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfEntityIdsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entityIdsJson");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfRecommendedAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recommendedAction");
        final int _columnIndexOfResponseJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "responseJson");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final PendingChangeEntity _result;
        // Only the first matching row is read. If more than one row matched, the rest would be
        // ignored.
        if (_stmt.step()) {
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpEntityIdsJson;
          if (_stmt.isNull(_columnIndexOfEntityIdsJson)) {
            _tmpEntityIdsJson = null;
          } else {
            _tmpEntityIdsJson = _stmt.getText(_columnIndexOfEntityIdsJson);
          }
          final PendingStatus _tmpStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfStatus);
          }
          _tmpStatus = __ledgerConverters.pending(_tmp);
          final String _tmpReason;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason);
          }
          final String _tmpRecommendedAction;
          if (_stmt.isNull(_columnIndexOfRecommendedAction)) {
            _tmpRecommendedAction = null;
          } else {
            _tmpRecommendedAction = _stmt.getText(_columnIndexOfRecommendedAction);
          }
          final String _tmpResponseJson;
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null;
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new PendingChangeEntity(_tmpMutationId,_tmpOperation,_tmpEntityIdsJson,_tmpStatus,_tmpReason,_tmpRecommendedAction,_tmpResponseJson,_tmpCreatedAt,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Emits the single sync_state row with id 1, re-emitting on every sync_state write. It emits
   * null while that row does not exist.
   */
  @Override
  public Flow<SyncStateEntity> syncState() {
    // The row id is fixed at 1. Writers must use the same id, or this flow never sees their row.
    final String _sql = "SELECT * FROM sync_state WHERE id=1";
    return FlowUtil.createFlow(__db, false, new String[] {"sync_state"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cursor");
        final int _columnIndexOfDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "datasetEpoch");
        final int _columnIndexOfWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "writerEpoch");
        final int _columnIndexOfAuthEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authEpoch");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPendingCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingCount");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final SyncStateEntity _result;
        // At most one row can match id=1, so a single step is enough.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpCursor;
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null;
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor);
          }
          final String _tmpDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfDatasetEpoch)) {
            _tmpDatasetEpoch = null;
          } else {
            _tmpDatasetEpoch = _stmt.getText(_columnIndexOfDatasetEpoch);
          }
          final long _tmpWriterEpoch;
          _tmpWriterEpoch = _stmt.getLong(_columnIndexOfWriterEpoch);
          final String _tmpAuthEpoch;
          if (_stmt.isNull(_columnIndexOfAuthEpoch)) {
            _tmpAuthEpoch = null;
          } else {
            _tmpAuthEpoch = _stmt.getText(_columnIndexOfAuthEpoch);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final int _tmpPendingCount;
          _tmpPendingCount = (int) (_stmt.getLong(_columnIndexOfPendingCount));
          // lastSuccessAt is read into a boxed Long so that "never succeeded" (NULL) stays
          // distinct from 0. writerEpoch and pendingCount have no such distinction.
          final Long _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result = new SyncStateEntity(_tmpId,_tmpCursor,_tmpDatasetEpoch,_tmpWriterEpoch,_tmpAuthEpoch,_tmpStatus,_tmpPendingCount,_tmpLastSuccessAt,_tmpLastError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * A one-shot read of the same sync_state row that syncState() observes. It returns null when the
   * row is absent.
   */
  @Override
  public Object currentSyncState(final Continuation<? super SyncStateEntity> $completion) {
    final String _sql = "SELECT * FROM sync_state WHERE id=1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cursor");
        final int _columnIndexOfDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "datasetEpoch");
        final int _columnIndexOfWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "writerEpoch");
        final int _columnIndexOfAuthEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authEpoch");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfPendingCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingCount");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final SyncStateEntity _result;
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpCursor;
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null;
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor);
          }
          final String _tmpDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfDatasetEpoch)) {
            _tmpDatasetEpoch = null;
          } else {
            _tmpDatasetEpoch = _stmt.getText(_columnIndexOfDatasetEpoch);
          }
          final long _tmpWriterEpoch;
          _tmpWriterEpoch = _stmt.getLong(_columnIndexOfWriterEpoch);
          final String _tmpAuthEpoch;
          if (_stmt.isNull(_columnIndexOfAuthEpoch)) {
            _tmpAuthEpoch = null;
          } else {
            _tmpAuthEpoch = _stmt.getText(_columnIndexOfAuthEpoch);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final int _tmpPendingCount;
          _tmpPendingCount = (int) (_stmt.getLong(_columnIndexOfPendingCount));
          final Long _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result = new SyncStateEntity(_tmpId,_tmpCursor,_tmpDatasetEpoch,_tmpWriterEpoch,_tmpAuthEpoch,_tmpStatus,_tmpPendingCount,_tmpLastSuccessAt,_tmpLastError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns the outbox row with the given mutationId, or null. A null id binds NULL, which matches
   * nothing.
   */
  @Override
  public Object outboxById(final String id, final Continuation<? super OutboxEntity> $completion) {
    // LIMIT 1 stops the scan at the first match.
    final String _sql = "SELECT * FROM outbox WHERE mutationId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfExpectedVersionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedVersionsJson");
        final int _columnIndexOfDependsOn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dependsOn");
        final int _columnIndexOfOriginalWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalWriterEpoch");
        final int _columnIndexOfOriginalDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalDatasetEpoch");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final OutboxEntity _result;
        if (_stmt.step()) {
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final int _tmpSchemaVersion;
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpOperation;
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _tmpOperation = null;
          } else {
            _tmpOperation = _stmt.getText(_columnIndexOfOperation);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpExpectedVersionsJson;
          if (_stmt.isNull(_columnIndexOfExpectedVersionsJson)) {
            _tmpExpectedVersionsJson = null;
          } else {
            _tmpExpectedVersionsJson = _stmt.getText(_columnIndexOfExpectedVersionsJson);
          }
          final String _tmpDependsOn;
          if (_stmt.isNull(_columnIndexOfDependsOn)) {
            _tmpDependsOn = null;
          } else {
            _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn);
          }
          final long _tmpOriginalWriterEpoch;
          _tmpOriginalWriterEpoch = _stmt.getLong(_columnIndexOfOriginalWriterEpoch);
          final String _tmpOriginalDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfOriginalDatasetEpoch)) {
            _tmpOriginalDatasetEpoch = null;
          } else {
            _tmpOriginalDatasetEpoch = _stmt.getText(_columnIndexOfOriginalDatasetEpoch);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final OutboxStatus _tmpStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfStatus);
          }
          _tmpStatus = __ledgerConverters.outbox(_tmp);
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result = new OutboxEntity(_tmpMutationId,_tmpSchemaVersion,_tmpOperation,_tmpPayloadJson,_tmpExpectedVersionsJson,_tmpDependsOn,_tmpOriginalWriterEpoch,_tmpOriginalDatasetEpoch,_tmpCreatedAt,_tmpStatus,_tmpAttempts,_tmpLastError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Computes one more than the highest confirmed sequence stored in any of the listed tables.
   */
  @Override
  public Object nextLocalConfirmedSeq(final Continuation<? super Long> $completion) {
    // MAX skips NULLs, and COALESCE turns the result into 1 when every table is empty or every
    // value is NULL. For example, a highest value of 41 anywhere gives 42. UNION ALL keeps
    // duplicates, which does not change MAX. The outer column takes the name "seq" from the first
    // SELECT. A new table that carries confirmedSeq has to be added here, or its values are
    // ignored.
    final String _sql = """
        SELECT COALESCE(MAX(seq),0)+1 FROM (
          SELECT confirmedSeq seq FROM documents UNION ALL SELECT confirmedSeq FROM customers
          UNION ALL SELECT confirmedSeq FROM payments UNION ALL SELECT confirmedSeq FROM receivables
          UNION ALL SELECT confirmedSeq FROM document_lines UNION ALL SELECT confirmedSeq FROM document_evidence
          UNION ALL SELECT confirmedSeq FROM evidence_review_events UNION ALL SELECT seq FROM confirmed_origins
         )""";
    // The read reserves nothing. Two calls made before any insert return the same number, so the
    // caller must order its reads and writes itself.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        // The aggregate query always returns exactly one row.
        if (_stmt.step()) {
          final Long _tmp;
          // COALESCE makes the value non-NULL, so in practice this branch yields a number and null
          // is not returned.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

}
