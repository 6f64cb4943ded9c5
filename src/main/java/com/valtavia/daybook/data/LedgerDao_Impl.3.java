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
 * Room DAO over the ledger database. Each query prepares a statement, maps rows to entities by
 * column name, and closes the statement in a finally block, so it is released even when mapping
 * throws.
 */
public final class LedgerDao_Impl implements LedgerDao {
  private final RoomDatabase __db;

  /**
   * Decodes the stored state text of local_attachments into LocalAttachmentState. What it returns
   * for null or unknown text is decided by LedgerConverters.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  /**
   * Returns attachments still waiting on, or retrying, an upload (LOCAL_PENDING, FAILED,
   * UPLOADING), oldest first. The id breaks ties between equal createdAt values, so the order is
   * repeatable across calls. Returns an empty list when nothing is pending.
   */
  @Override
  public Object pendingAttachments(final Continuation<? super List<LocalAttachmentEntity>> $completion) {
    final String _sql = "SELECT * FROM local_attachments WHERE state IN ('LOCAL_PENDING','FAILED','UPLOADING') ORDER BY createdAt,id";
    // This runs as a read-only database call outside a transaction, suspended on Room's dispatcher
    // rather than on the caller's thread.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // These lookups throw if the result set lacks a column, so a schema change that renames or
        // drops a column fails here rather than yielding wrong data.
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
          // byteSize is read without a null check. An SQLite NULL read as long gives 0.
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
          // The state is read as text and converted afterwards, so the entity holds whatever the
          // converter makes of that text, including of null.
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
          // createdAt and updatedAt are read as plain longs. A NULL in either column therefore
          // reads as 0, not as null.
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

  /**
   * Looks up the create operation stored under one payload hash. Returns null when no row matches.
   * LIMIT 1 means that if several rows share the hash, only one of them is returned, and which one
   * is not specified.
   */
  @Override
  public Object recurringTemplateCreateOperation(final String payloadHash,
      final Continuation<? super RecurringTemplateCreateOperationEntity> $completion) {
    final String _sql = "SELECT * FROM recurring_template_create_operations WHERE payloadHash=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null payloadHash binds NULL, and "payloadHash = NULL" never matches, so the result is
        // then always null.
        if (payloadHash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, payloadHash);
        }
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadHash");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final RecurringTemplateCreateOperationEntity _result;
        if (_stmt.step()) {
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpPayloadHash;
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null;
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result = new RecurringTemplateCreateOperationEntity(_tmpTemplateId,_tmpPayloadHash,_tmpPayloadJson,_tmpCreatedAt);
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
   * Returns every recurring-template create operation, oldest first. templateId breaks ties on
   * equal createdAt values. Returns an empty list when the table is empty.
   */
  @Override
  public Object recurringTemplateCreateOperations(
      final Continuation<? super List<RecurringTemplateCreateOperationEntity>> $completion) {
    final String _sql = "SELECT * FROM recurring_template_create_operations ORDER BY createdAt,templateId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfTemplateId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "templateId");
        final int _columnIndexOfPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadHash");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<RecurringTemplateCreateOperationEntity> _result = new ArrayList<RecurringTemplateCreateOperationEntity>();
        while (_stmt.step()) {
          final RecurringTemplateCreateOperationEntity _item;
          final String _tmpTemplateId;
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null;
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId);
          }
          final String _tmpPayloadHash;
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null;
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new RecurringTemplateCreateOperationEntity(_tmpTemplateId,_tmpPayloadHash,_tmpPayloadJson,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Looks up the execution record for one assistant action. Returns null when none exists, and
   * also when actionId is null, because comparing against NULL never matches.
   */
  @Override
  public Object assistantActionExecution(final String actionId,
      final Continuation<? super AssistantActionExecutionEntity> $completion) {
    final String _sql = "SELECT * FROM assistant_action_executions WHERE actionId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (actionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, actionId);
        }
        final int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionId");
        final int _columnIndexOfRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requestId");
        final int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionType");
        final int _columnIndexOfCanonicalPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalPayloadHash");
        final int _columnIndexOfCanonicalPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalPayloadJson");
        final int _columnIndexOfFinalPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalPayloadHash");
        final int _columnIndexOfFinalPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalPayloadJson");
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfConfirmationMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationMethod");
        final int _columnIndexOfConfirmationEvidence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationEvidence");
        final int _columnIndexOfShopId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shopId");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        // Column lookups happen once before stepping. All 21 columns must exist or the call throws
        // before any row is read.
        final int _columnIndexOfWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "writerEpoch");
        final int _columnIndexOfDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "datasetEpoch");
        final int _columnIndexOfAuthEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authEpoch");
        final int _columnIndexOfConfigurationVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "configurationVersion");
        final int _columnIndexOfActionCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionCreatedAt");
        final int _columnIndexOfActionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionExpiresAt");
        final int _columnIndexOfConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedAt");
        final AssistantActionExecutionEntity _result;
        if (_stmt.step()) {
          final String _tmpActionId;
          if (_stmt.isNull(_columnIndexOfActionId)) {
            _tmpActionId = null;
          } else {
            _tmpActionId = _stmt.getText(_columnIndexOfActionId);
          }
          final String _tmpRequestId;
          if (_stmt.isNull(_columnIndexOfRequestId)) {
            _tmpRequestId = null;
          } else {
            _tmpRequestId = _stmt.getText(_columnIndexOfRequestId);
          }
          final String _tmpActionType;
          if (_stmt.isNull(_columnIndexOfActionType)) {
            _tmpActionType = null;
          } else {
            _tmpActionType = _stmt.getText(_columnIndexOfActionType);
          }
          final String _tmpCanonicalPayloadHash;
          if (_stmt.isNull(_columnIndexOfCanonicalPayloadHash)) {
            _tmpCanonicalPayloadHash = null;
          } else {
            _tmpCanonicalPayloadHash = _stmt.getText(_columnIndexOfCanonicalPayloadHash);
          }
          final String _tmpCanonicalPayloadJson;
          if (_stmt.isNull(_columnIndexOfCanonicalPayloadJson)) {
            _tmpCanonicalPayloadJson = null;
          } else {
            _tmpCanonicalPayloadJson = _stmt.getText(_columnIndexOfCanonicalPayloadJson);
          }
          final String _tmpFinalPayloadHash;
          if (_stmt.isNull(_columnIndexOfFinalPayloadHash)) {
            _tmpFinalPayloadHash = null;
          } else {
            _tmpFinalPayloadHash = _stmt.getText(_columnIndexOfFinalPayloadHash);
          }
          final String _tmpFinalPayloadJson;
          if (_stmt.isNull(_columnIndexOfFinalPayloadJson)) {
            _tmpFinalPayloadJson = null;
          } else {
            _tmpFinalPayloadJson = _stmt.getText(_columnIndexOfFinalPayloadJson);
          }
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final String _tmpConfirmationMethod;
          if (_stmt.isNull(_columnIndexOfConfirmationMethod)) {
            _tmpConfirmationMethod = null;
          } else {
            _tmpConfirmationMethod = _stmt.getText(_columnIndexOfConfirmationMethod);
          }
          final String _tmpConfirmationEvidence;
          if (_stmt.isNull(_columnIndexOfConfirmationEvidence)) {
            _tmpConfirmationEvidence = null;
          } else {
            _tmpConfirmationEvidence = _stmt.getText(_columnIndexOfConfirmationEvidence);
          }
          final String _tmpShopId;
          if (_stmt.isNull(_columnIndexOfShopId)) {
            _tmpShopId = null;
          } else {
            _tmpShopId = _stmt.getText(_columnIndexOfShopId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpChatId;
          if (_stmt.isNull(_columnIndexOfChatId)) {
            _tmpChatId = null;
          } else {
            _tmpChatId = _stmt.getText(_columnIndexOfChatId);
          }
          final long _tmpWriterEpoch;
          // writerEpoch is read as a long and a NULL reads as 0. datasetEpoch and authEpoch, by
          // contrast, are text and keep null.
          _tmpWriterEpoch = _stmt.getLong(_columnIndexOfWriterEpoch);
          final String _tmpDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfDatasetEpoch)) {
            _tmpDatasetEpoch = null;
          } else {
            _tmpDatasetEpoch = _stmt.getText(_columnIndexOfDatasetEpoch);
          }
          final String _tmpAuthEpoch;
          if (_stmt.isNull(_columnIndexOfAuthEpoch)) {
            _tmpAuthEpoch = null;
          } else {
            _tmpAuthEpoch = _stmt.getText(_columnIndexOfAuthEpoch);
          }
          final int _tmpConfigurationVersion;
          // The value is stored as a 64-bit integer but narrowed to int, which keeps only the low
          // 32 bits. For example, a stored 4294967297 becomes 1.
          _tmpConfigurationVersion = (int) (_stmt.getLong(_columnIndexOfConfigurationVersion));
          final String _tmpActionCreatedAt;
          if (_stmt.isNull(_columnIndexOfActionCreatedAt)) {
            _tmpActionCreatedAt = null;
          } else {
            _tmpActionCreatedAt = _stmt.getText(_columnIndexOfActionCreatedAt);
          }
          final String _tmpActionExpiresAt;
          if (_stmt.isNull(_columnIndexOfActionExpiresAt)) {
            _tmpActionExpiresAt = null;
          } else {
            _tmpActionExpiresAt = _stmt.getText(_columnIndexOfActionExpiresAt);
          }
          final long _tmpConfirmedAt;
          // confirmedAt is a long, whereas actionCreatedAt and actionExpiresAt are read as text. A
          // NULL confirmedAt reads as 0.
          _tmpConfirmedAt = _stmt.getLong(_columnIndexOfConfirmedAt);
          _result = new AssistantActionExecutionEntity(_tmpActionId,_tmpRequestId,_tmpActionType,_tmpCanonicalPayloadHash,_tmpCanonicalPayloadJson,_tmpFinalPayloadHash,_tmpFinalPayloadJson,_tmpMutationId,_tmpConfirmationMethod,_tmpConfirmationEvidence,_tmpShopId,_tmpUserId,_tmpDeviceId,_tmpChatId,_tmpWriterEpoch,_tmpDatasetEpoch,_tmpAuthEpoch,_tmpConfigurationVersion,_tmpActionCreatedAt,_tmpActionExpiresAt,_tmpConfirmedAt);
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
   * Returns every assistant action execution in confirmation order, with actionId breaking ties on
   * equal confirmedAt values. Rows with confirmedAt NULL sort first, because SQLite orders NULL
   * before any number.
   */
  @Override
  public Object assistantActionExecutions(
      final Continuation<? super List<AssistantActionExecutionEntity>> $completion) {
    final String _sql = "SELECT * FROM assistant_action_executions ORDER BY confirmedAt,actionId";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionId");
        final int _columnIndexOfRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requestId");
        final int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionType");
        final int _columnIndexOfCanonicalPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalPayloadHash");
        final int _columnIndexOfCanonicalPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalPayloadJson");
        final int _columnIndexOfFinalPayloadHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalPayloadHash");
        final int _columnIndexOfFinalPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalPayloadJson");
        final int _columnIndexOfMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutationId");
        final int _columnIndexOfConfirmationMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationMethod");
        final int _columnIndexOfConfirmationEvidence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationEvidence");
        final int _columnIndexOfShopId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shopId");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfWriterEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "writerEpoch");
        final int _columnIndexOfDatasetEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "datasetEpoch");
        final int _columnIndexOfAuthEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authEpoch");
        final int _columnIndexOfConfigurationVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "configurationVersion");
        final int _columnIndexOfActionCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionCreatedAt");
        final int _columnIndexOfActionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionExpiresAt");
        final int _columnIndexOfConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedAt");
        final List<AssistantActionExecutionEntity> _result = new ArrayList<AssistantActionExecutionEntity>();
        while (_stmt.step()) {
          final AssistantActionExecutionEntity _item;
          final String _tmpActionId;
          if (_stmt.isNull(_columnIndexOfActionId)) {
            _tmpActionId = null;
          } else {
            _tmpActionId = _stmt.getText(_columnIndexOfActionId);
          }
          final String _tmpRequestId;
          if (_stmt.isNull(_columnIndexOfRequestId)) {
            _tmpRequestId = null;
          } else {
            _tmpRequestId = _stmt.getText(_columnIndexOfRequestId);
          }
          final String _tmpActionType;
          if (_stmt.isNull(_columnIndexOfActionType)) {
            _tmpActionType = null;
          } else {
            _tmpActionType = _stmt.getText(_columnIndexOfActionType);
          }
          final String _tmpCanonicalPayloadHash;
          if (_stmt.isNull(_columnIndexOfCanonicalPayloadHash)) {
            _tmpCanonicalPayloadHash = null;
          } else {
            _tmpCanonicalPayloadHash = _stmt.getText(_columnIndexOfCanonicalPayloadHash);
          }
          final String _tmpCanonicalPayloadJson;
          if (_stmt.isNull(_columnIndexOfCanonicalPayloadJson)) {
            _tmpCanonicalPayloadJson = null;
          } else {
            _tmpCanonicalPayloadJson = _stmt.getText(_columnIndexOfCanonicalPayloadJson);
          }
          final String _tmpFinalPayloadHash;
          if (_stmt.isNull(_columnIndexOfFinalPayloadHash)) {
            _tmpFinalPayloadHash = null;
          } else {
            _tmpFinalPayloadHash = _stmt.getText(_columnIndexOfFinalPayloadHash);
          }
          final String _tmpFinalPayloadJson;
          if (_stmt.isNull(_columnIndexOfFinalPayloadJson)) {
            _tmpFinalPayloadJson = null;
          } else {
            _tmpFinalPayloadJson = _stmt.getText(_columnIndexOfFinalPayloadJson);
          }
          final String _tmpMutationId;
          if (_stmt.isNull(_columnIndexOfMutationId)) {
            _tmpMutationId = null;
          } else {
            _tmpMutationId = _stmt.getText(_columnIndexOfMutationId);
          }
          final String _tmpConfirmationMethod;
          if (_stmt.isNull(_columnIndexOfConfirmationMethod)) {
            _tmpConfirmationMethod = null;
          } else {
            _tmpConfirmationMethod = _stmt.getText(_columnIndexOfConfirmationMethod);
          }
          final String _tmpConfirmationEvidence;
          if (_stmt.isNull(_columnIndexOfConfirmationEvidence)) {
            _tmpConfirmationEvidence = null;
          } else {
            _tmpConfirmationEvidence = _stmt.getText(_columnIndexOfConfirmationEvidence);
          }
          final String _tmpShopId;
          if (_stmt.isNull(_columnIndexOfShopId)) {
            _tmpShopId = null;
          } else {
            _tmpShopId = _stmt.getText(_columnIndexOfShopId);
          }
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpChatId;
          if (_stmt.isNull(_columnIndexOfChatId)) {
            _tmpChatId = null;
          } else {
            _tmpChatId = _stmt.getText(_columnIndexOfChatId);
          }
          final long _tmpWriterEpoch;
          _tmpWriterEpoch = _stmt.getLong(_columnIndexOfWriterEpoch);
          final String _tmpDatasetEpoch;
          if (_stmt.isNull(_columnIndexOfDatasetEpoch)) {
            _tmpDatasetEpoch = null;
          } else {
            _tmpDatasetEpoch = _stmt.getText(_columnIndexOfDatasetEpoch);
          }
          final String _tmpAuthEpoch;
          if (_stmt.isNull(_columnIndexOfAuthEpoch)) {
            _tmpAuthEpoch = null;
          } else {
            _tmpAuthEpoch = _stmt.getText(_columnIndexOfAuthEpoch);
          }
          final int _tmpConfigurationVersion;
          // This is the same narrowing as in the single-row lookup: only the low 32 bits of the
          // stored value survive.
          _tmpConfigurationVersion = (int) (_stmt.getLong(_columnIndexOfConfigurationVersion));
          final String _tmpActionCreatedAt;
          if (_stmt.isNull(_columnIndexOfActionCreatedAt)) {
            _tmpActionCreatedAt = null;
          } else {
            _tmpActionCreatedAt = _stmt.getText(_columnIndexOfActionCreatedAt);
          }
          final String _tmpActionExpiresAt;
          if (_stmt.isNull(_columnIndexOfActionExpiresAt)) {
            _tmpActionExpiresAt = null;
          } else {
            _tmpActionExpiresAt = _stmt.getText(_columnIndexOfActionExpiresAt);
          }
          final long _tmpConfirmedAt;
          _tmpConfirmedAt = _stmt.getLong(_columnIndexOfConfirmedAt);
          _item = new AssistantActionExecutionEntity(_tmpActionId,_tmpRequestId,_tmpActionType,_tmpCanonicalPayloadHash,_tmpCanonicalPayloadJson,_tmpFinalPayloadHash,_tmpFinalPayloadJson,_tmpMutationId,_tmpConfirmationMethod,_tmpConfirmationEvidence,_tmpShopId,_tmpUserId,_tmpDeviceId,_tmpChatId,_tmpWriterEpoch,_tmpDatasetEpoch,_tmpAuthEpoch,_tmpConfigurationVersion,_tmpActionCreatedAt,_tmpActionExpiresAt,_tmpConfirmedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Emits a fresh LedgerSummary each time one of the observed tables changes. today and monthStart
   * are bound as text and compared against businessDate as stored, so both must use the same
   * format as that column.
   */
  @Override
  public Flow<LedgerSummary> summary(final String today, final String monthStart) {
    // Sales and receipts count only rows dated exactly today, while expenses count the inclusive
    // range from monthStart to today. A row counts only if it is confirmed (confirmedSeq set), has
    // no local mutation, or its mutation is QUEUED, PUSHING or ACKNOWLEDGED in pending_changes. A
    // row whose mutation has any other status, or no pending_changes row at all, drops out of
    // every total. Reversal and refund kinds subtract, and other kinds add 0. For example, a SALE
    // of 10000 and a SALE_REVERSAL of 3000 both dated today give sales = 7000. The receivable
    // total has no date filter and adds the receivableDelta of every pending_receivable_effects
    // row whose mutation is in one of the same three statuses. COALESCE turns a sum over no rows
    // into 0 instead of NULL.
    final String _sql = "SELECT\n"
            + " (SELECT COALESCE(SUM(CASE kind WHEN 'SALE' THEN grossAmount WHEN 'SALE_REVERSAL' THEN -grossAmount ELSE 0 END),0) FROM documents WHERE businessDate=? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) sales,\n"
            + " (SELECT COALESCE(SUM(CASE kind WHEN 'EXPENSE' THEN grossAmount WHEN 'EXPENSE_REVERSAL' THEN -grossAmount ELSE 0 END),0) FROM documents WHERE businessDate BETWEEN ? AND ? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) expenses,\n"
            + " (SELECT COALESCE(SUM(CASE kind WHEN 'SALE_RECEIPT' THEN amount WHEN 'RECEIVABLE_COLLECTION' THEN amount WHEN 'SALE_REFUND' THEN -amount WHEN 'COLLECTION_REVERSAL' THEN -amount ELSE 0 END),0) FROM payments WHERE businessDate=? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) receipts,\n"
            + " ((SELECT COALESCE(SUM(receivableAmount),0) FROM receivables WHERE confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) + (SELECT COALESCE(SUM(e.receivableDelta),0) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) receivable";
    // The flow re-runs the query whenever one of these tables changes. Any table added to the SQL
    // above must also be added here, or the summary will not update when that table is written.
    return FlowUtil.createFlow(__db, false, new String[] {"documents",
        "pending_changes",
        "payments",
        "receivables",
        "pending_receivable_effects"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders are numbered from 1 in the order they appear in the SQL. 1 is the sales
        // date, 2 and 3 are the expense range start and end, and 4 is the receipts date. That is
        // why today is bound three times and monthStart only once.
        int _argIndex = 1;
        // A null date binds NULL. Neither "= NULL" nor "BETWEEN NULL AND ..." is ever true, so the
        // sales, expenses and receipts totals then come out as 0.
        if (today == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, today);
        }
        // This binds the lower bound of the BETWEEN, which is inclusive. If monthStart sorts after
        // today, the expense range is empty and expenses is 0.
        _argIndex = 2;
        if (monthStart == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, monthStart);
        }
        _argIndex = 3;
        if (today == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, today);
        }
        _argIndex = 4;
        if (today == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, today);
        }
        final LedgerSummary _result;
        // The outer SELECT has no FROM clause, so it always yields exactly one row. The null
        // branch below is only a guard.
        if (_stmt.step()) {
          final Long _tmpSales;
          // Columns are read by position, not by name: 0 = sales, 1 = expenses, 2 = receipts, 3 =
          // receivable. Reordering the subqueries in the SELECT without changing these indexes
          // would put each total in the wrong field.
          if (_stmt.isNull(0)) {
            _tmpSales = null;
          } else {
            _tmpSales = _stmt.getLong(0);
          }
          final Long _tmpExpenses;
          if (_stmt.isNull(1)) {
            _tmpExpenses = null;
          } else {
            _tmpExpenses = _stmt.getLong(1);
          }
          final Long _tmpReceipts;
          if (_stmt.isNull(2)) {
            _tmpReceipts = null;
          } else {
            _tmpReceipts = _stmt.getLong(2);
          }
          final Long _tmpReceivable;
          if (_stmt.isNull(3)) {
            _tmpReceivable = null;
          } else {
            _tmpReceivable = _stmt.getLong(3);
          }
          // The four totals are passed in SELECT order. Each one may be negative when reversals,
          // refunds or negative deltas outweigh the positive amounts.
          _result = new LedgerSummary(_tmpSales,_tmpExpenses,_tmpReceipts,_tmpReceivable);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

}
