package com.valtavia.daybook.data;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO implementation backed by one RoomDatabase. Every method runs through DBUtil or
 * FlowUtil, so callers never handle connections or statements themselves. The insert and put
 * methods for the same entity use separate adapters, and the three attachment reads map rows the
 * same way.
 */
public final class LedgerDao_Impl implements LedgerDao {
  /**
   * A single converter instance is shared by every read in this DAO. It turns the stored state
   * text into a LocalAttachmentState.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  private final RoomDatabase __db;

  private final EntityInsertAdapter<DocumentEntity> __insertAdapterOfDocumentEntity;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity;

  private final EntityInsertAdapter<ReceivableEntity> __insertAdapterOfReceivableEntity;

  private final EntityInsertAdapter<DocumentLineEntity> __insertAdapterOfDocumentLineEntity;

  private final EntityInsertAdapter<DocumentEvidenceEntity> __insertAdapterOfDocumentEvidenceEntity;

  private final EntityInsertAdapter<EvidenceReviewEventEntity> __insertAdapterOfEvidenceReviewEventEntity;

  private final EntityInsertAdapter<OutboxEntity> __insertAdapterOfOutboxEntity;

  private final EntityInsertAdapter<PendingChangeEntity> __insertAdapterOfPendingChangeEntity;

  private final EntityInsertAdapter<PendingReceivableEffectEntity> __insertAdapterOfPendingReceivableEffectEntity;

  private final EntityInsertAdapter<PendingCustomerEditEntity> __insertAdapterOfPendingCustomerEditEntity;

  private final EntityInsertAdapter<DocumentEntity> __insertAdapterOfDocumentEntity_1;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity_1;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity_1;

  private final EntityInsertAdapter<ReceivableEntity> __insertAdapterOfReceivableEntity_1;

  private final EntityInsertAdapter<DocumentLineEntity> __insertAdapterOfDocumentLineEntity_1;

  private final EntityInsertAdapter<DocumentEvidenceEntity> __insertAdapterOfDocumentEvidenceEntity_1;

  private final EntityInsertAdapter<EvidenceReviewEventEntity> __insertAdapterOfEvidenceReviewEventEntity_1;

  private final EntityInsertAdapter<LocalAttachmentEntity> __insertAdapterOfLocalAttachmentEntity;

  private final EntityInsertAdapter<RecurringTemplateCreateOperationEntity> __insertAdapterOfRecurringTemplateCreateOperationEntity;

  private final EntityInsertAdapter<AssistantActionExecutionEntity> __insertAdapterOfAssistantActionExecutionEntity;

  private final EntityInsertAdapter<SyncStateEntity> __insertAdapterOfSyncStateEntity;

  private final EntityInsertAdapter<ConfirmedOriginEntity> __insertAdapterOfConfirmedOriginEntity;

  @Override
  public Object insertDocument(final DocumentEntity value, final Continuation<? super Unit> $completion) {
    // The two flags mean a writable connection (not read-only) with the insert wrapped in a
    // transaction. The read methods below pass the opposite pair.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDocumentEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertCustomer(final CustomerEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCustomerEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertPayment(final PaymentEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPaymentEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertReceivable(final ReceivableEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfReceivableEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertDocumentLine(final DocumentLineEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDocumentLineEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertDocumentEvidence(final DocumentEvidenceEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDocumentEvidenceEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertEvidenceReviewEvent(final EvidenceReviewEventEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfEvidenceReviewEventEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertOutbox(final OutboxEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfOutboxEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertPendingChange(final PendingChangeEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPendingChangeEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertPendingEffect(final PendingReceivableEffectEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPendingReceivableEffectEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putPendingCustomerEdit(final PendingCustomerEditEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPendingCustomerEditEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putDocument(final DocumentEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // This uses the second DocumentEntity adapter, not the one insertDocument uses. Each adapter
      // carries its own insert statement, so the insert and put methods are not interchangeable
      // and must keep their own adapter.
      __insertAdapterOfDocumentEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putCustomer(final CustomerEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCustomerEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putPayment(final PaymentEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPaymentEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putReceivable(final ReceivableEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfReceivableEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putDocumentLine(final DocumentLineEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDocumentLineEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putDocumentEvidence(final DocumentEvidenceEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDocumentEvidenceEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putEvidenceReviewEvent(final EvidenceReviewEventEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfEvidenceReviewEventEntity_1.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putLocalAttachment(final LocalAttachmentEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfLocalAttachmentEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertRecurringTemplateCreateOperation(
      final RecurringTemplateCreateOperationEntity item,
      final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // This returns the row id SQLite assigns to the new row, boxed as a Long for the caller. It
      // is the only insert here that reports an id.
      return __insertAdapterOfRecurringTemplateCreateOperationEntity.insertAndReturnId(_connection, item);
    }, $completion);
  }

  @Override
  public Object insertAssistantActionExecution(final AssistantActionExecutionEntity item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfAssistantActionExecutionEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putSyncState(final SyncStateEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSyncStateEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertConfirmedOrigin(final ConfirmedOriginEntity value,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfConfirmedOriginEntity.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object replaceConfirmedDocumentLines(final String documentId,
      final List<DocumentLineEntity> lines, final Continuation<? super Unit> $completion) {
    // The interface's default body runs inside one transaction, so if any of its writes fails, all
    // of them roll back. Other connections never see the document's lines half-replaced. Calling
    // the default method directly, outside this wrapper, loses that guarantee.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> LedgerDao.super.replaceConfirmedDocumentLines(documentId, lines, __cont), $completion);
  }

  @Override
  public Flow<List<LocalAttachmentEntity>> localAttachments() {
    // The purpose filter is a literal in the SQL, so rows with any other purpose, or a NULL
    // purpose, are never emitted. Rows with equal createdAt come back in no fixed order.
    final String _sql = "SELECT * FROM local_attachments WHERE purpose='LEDGER_EVIDENCE' ORDER BY createdAt DESC";
    // The flow watches the whole local_attachments table, not just LEDGER_EVIDENCE rows. A write
    // to an attachment of any purpose re-runs this query and emits the list again, even when
    // nothing in it changed.
    return FlowUtil.createFlow(__db, false, new String[] {"local_attachments"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, not position, so SELECT * still maps correctly if the
        // table's column order changes. A renamed or dropped column throws here, before any row is
        // read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfByteSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "byteSize");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPurpose = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purpose");
        // An empty table yields an empty list, never null.
        final List<LocalAttachmentEntity> _result = new ArrayList<LocalAttachmentEntity>();
        while (_stmt.step()) {
          final LocalAttachmentEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpByteSize;
          // getLong reads a NULL column as 0, so a missing byteSize shows up as 0 rather than
          // null.
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize);
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final LocalAttachmentState _tmpState;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfState);
          }
          // The converter also receives null when the state column is NULL, so it must accept a
          // null argument.
          _tmpState = __ledgerConverters.attachmentState(_tmp);
          final String _tmpServerId;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId);
          }
          final String _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode);
          }
          final long _tmpCreatedAt;
          // As with byteSize, a NULL createdAt or updatedAt reads as 0.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPurpose;
          if (_stmt.isNull(_columnIndexOfPurpose)) {
            _tmpPurpose = null;
          } else {
            _tmpPurpose = _stmt.getText(_columnIndexOfPurpose);
          }
          _item = new LocalAttachmentEntity(_tmpId,_tmpLocalPath,_tmpDisplayName,_tmpMimeType,_tmpByteSize,_tmpSha256,_tmpState,_tmpServerId,_tmpErrorCode,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurpose);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed on every path, including when the converter or a column lookup
        // throws, so each query run does not leak a statement.
        _stmt.close();
      }
    });
  }

  @Override
  public Object attachmentSnapshot(
      final Continuation<? super List<LocalAttachmentEntity>> $completion) {
    // Unlike localAttachments, this returns every purpose and has no ORDER BY, so callers must not
    // rely on row order.
    final String _sql = "SELECT * FROM local_attachments";
    // The read-only flag with no transaction lets this snapshot run on a reader connection
    // alongside writes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfByteSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "byteSize");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPurpose = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purpose");
        final List<LocalAttachmentEntity> _result = new ArrayList<LocalAttachmentEntity>();
        while (_stmt.step()) {
          final LocalAttachmentEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpByteSize;
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize);
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final LocalAttachmentState _tmpState;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfState);
          }
          _tmpState = __ledgerConverters.attachmentState(_tmp);
          final String _tmpServerId;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId);
          }
          final String _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPurpose;
          if (_stmt.isNull(_columnIndexOfPurpose)) {
            _tmpPurpose = null;
          } else {
            _tmpPurpose = _stmt.getText(_columnIndexOfPurpose);
          }
          _item = new LocalAttachmentEntity(_tmpId,_tmpLocalPath,_tmpDisplayName,_tmpMimeType,_tmpByteSize,_tmpSha256,_tmpState,_tmpServerId,_tmpErrorCode,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurpose);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object localAttachment(final String id,
      final Continuation<? super LocalAttachmentEntity> $completion) {
    // LIMIT 1 stops after the first match. If the id is not unique, the row returned is whichever
    // SQLite yields first.
    final String _sql = "SELECT * FROM local_attachments WHERE id=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // SQL never matches "id = NULL", so a null id binds NULL and always yields no row, and the
        // method returns null rather than failing.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfByteSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "byteSize");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPurpose = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purpose");
        final LocalAttachmentEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpByteSize;
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize);
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final LocalAttachmentState _tmpState;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfState);
          }
          _tmpState = __ledgerConverters.attachmentState(_tmp);
          final String _tmpServerId;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId);
          }
          final String _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPurpose;
          if (_stmt.isNull(_columnIndexOfPurpose)) {
            _tmpPurpose = null;
          } else {
            _tmpPurpose = _stmt.getText(_columnIndexOfPurpose);
          }
          _result = new LocalAttachmentEntity(_tmpId,_tmpLocalPath,_tmpDisplayName,_tmpMimeType,_tmpByteSize,_tmpSha256,_tmpState,_tmpServerId,_tmpErrorCode,_tmpCreatedAt,_tmpUpdatedAt,_tmpPurpose);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing happens even when stepping or mapping throws, just as in the list queries.
        _stmt.close();
      }
    }, $completion);
  }

}
