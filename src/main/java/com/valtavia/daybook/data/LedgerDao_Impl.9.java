package com.valtavia.daybook.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Room DAO implementation for the ledger: suspending queries and updates for document
 * lines, evidence reviews, exports and local attachments.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LedgerDao_Impl implements LedgerDao {
  private final RoomDatabase __db;

  // A single converter instance maps enum columns to and from their stored text for every query
  // here.
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  // Returns the visible lines whose originalLineId points at the given line, ordered by id.
  @Override
  public Object reversalLinesForOriginal(final String originalLineId,
      final Continuation<? super List<DocumentLineEntity>> $completion) {
    // A line counts as visible only if the server has confirmed it (confirmedSeq set) or its
    // localMutationId belongs to a pending_changes row in QUEUED, PUSHING or ACKNOWLEDGED. A line
    // with neither confirmedSeq nor localMutationId is left out here, because NULL IN (...) is
    // never true.
    final String _sql = "SELECT * FROM document_lines WHERE originalLineId=? AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY id";
    // The flags request read-only access without opening a transaction. The block, not this
    // method, prepares and runs the statement.
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<DocumentLineEntity>>() {
      @Override
      @NonNull
      public List<DocumentLineEntity> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // A null originalLineId binds NULL. originalLineId=NULL is never true, so the result is
          // an empty list rather than an error.
          if (originalLineId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, originalLineId);
          }
          // Each lookup throws if the result set lacks the named column, before any row is read.
          // The table must therefore still contain every one of these columns.
          final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _cursorIndexOfLineNo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineNo");
          final int _cursorIndexOfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "label");
          final int _cursorIndexOfGrossAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grossAmount");
          final int _cursorIndexOfTaxCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxCategory");
          final int _cursorIndexOfSupplyAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "supplyAmount");
          final int _cursorIndexOfVatAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vatAmount");
          final int _cursorIndexOfExemptAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "exemptAmount");
          final int _cursorIndexOfTaxRuleVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxRuleVersion");
          final int _cursorIndexOfOriginalLineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalLineId");
          final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          // A fresh list is built on every call. No matching rows give an empty list, never null.
          final List<DocumentLineEntity> _result = new ArrayList<DocumentLineEntity>();
          while (_stmt.step()) {
            final DocumentLineEntity _item;
            final String _tmpId;
            if (_stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_cursorIndexOfId);
            }
            final String _tmpDocumentId;
            if (_stmt.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _stmt.getText(_cursorIndexOfDocumentId);
            }
            final int _tmpLineNo;
            // lineNo is read as a long and narrowed to int, so a stored value outside int range
            // wraps. A NULL lineNo reads as 0, since the column is read without a null check.
            _tmpLineNo = (int) (_stmt.getLong(_cursorIndexOfLineNo));
            final String _tmpLabel;
            if (_stmt.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _stmt.getText(_cursorIndexOfLabel);
            }
            final long _tmpGrossAmount;
            // grossAmount is read without a null check into a primitive, so a NULL stored here
            // comes back as 0.
            _tmpGrossAmount = _stmt.getLong(_cursorIndexOfGrossAmount);
            final TaxCategory _tmpTaxCategory;
            final String _tmp_4;
            if (_stmt.isNull(_cursorIndexOfTaxCategory)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_cursorIndexOfTaxCategory);
            }
            // The stored text reaches the converter even when it is NULL, so how a missing tax
            // category is mapped is decided in LedgerConverters.
            _tmpTaxCategory = __ledgerConverters.tax(_tmp_4);
            final Long _tmpSupplyAmount;
            if (_stmt.isNull(_cursorIndexOfSupplyAmount)) {
              _tmpSupplyAmount = null;
            } else {
              _tmpSupplyAmount = _stmt.getLong(_cursorIndexOfSupplyAmount);
            }
            final Long _tmpVatAmount;
            if (_stmt.isNull(_cursorIndexOfVatAmount)) {
              _tmpVatAmount = null;
            } else {
              _tmpVatAmount = _stmt.getLong(_cursorIndexOfVatAmount);
            }
            final Long _tmpExemptAmount;
            if (_stmt.isNull(_cursorIndexOfExemptAmount)) {
              _tmpExemptAmount = null;
            } else {
              _tmpExemptAmount = _stmt.getLong(_cursorIndexOfExemptAmount);
            }
            final String _tmpTaxRuleVersion;
            if (_stmt.isNull(_cursorIndexOfTaxRuleVersion)) {
              _tmpTaxRuleVersion = null;
            } else {
              _tmpTaxRuleVersion = _stmt.getText(_cursorIndexOfTaxRuleVersion);
            }
            final String _tmpOriginalLineId;
            if (_stmt.isNull(_cursorIndexOfOriginalLineId)) {
              _tmpOriginalLineId = null;
            } else {
              _tmpOriginalLineId = _stmt.getText(_cursorIndexOfOriginalLineId);
            }
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
            }
            _item = new DocumentLineEntity(_tmpId,_tmpDocumentId,_tmpLineNo,_tmpLabel,_tmpGrossAmount,_tmpTaxCategory,_tmpSupplyAmount,_tmpVatAmount,_tmpExemptAmount,_tmpTaxRuleVersion,_tmpOriginalLineId,_tmpConfirmedSeq,_tmpLocalMutationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The statement is closed in finally, so it is released even when a column lookup, a
          // converter or a step throws.
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Returns the visible review event with the highest revision for a document, or null.
  @Override
  public Object latestEvidenceReviewEvent(final String documentId,
      final Continuation<? super EvidenceReviewEventEntity> $completion) {
    // This uses the same visibility rule as reversal lines, including dropping events that have
    // neither confirmedSeq nor localMutationId. Among visible events the highest revision wins. If
    // two events share that revision, SQLite may return either one.
    final String _sql = "SELECT * FROM evidence_review_events WHERE documentId=? AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY revision DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, EvidenceReviewEventEntity>() {
      @Override
      @Nullable
      public EvidenceReviewEventEntity invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // A null documentId matches nothing, so the method yields null.
          if (documentId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, documentId);
          }
          // Columns are looked up by name because the query selects *. A missing column throws
          // before the row is read.
          final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _cursorIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
          final int _cursorIndexOfEvidenceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "evidenceType");
          final int _cursorIndexOfReference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reference");
          final int _cursorIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
          final int _cursorIndexOfReviewStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewStatus");
          final int _cursorIndexOfReviewedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedAt");
          final int _cursorIndexOfReviewedContentSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedContentSha256");
          final int _cursorIndexOfReviewMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewMethod");
          final int _cursorIndexOfDeductibility = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deductibility");
          final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final EvidenceReviewEventEntity _result;
          // LIMIT 1 allows at most one step. When no visible event exists, the result is null.
          if (_stmt.step()) {
            final String _tmpId;
            if (_stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_cursorIndexOfId);
            }
            final String _tmpDocumentId;
            if (_stmt.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _stmt.getText(_cursorIndexOfDocumentId);
            }
            final long _tmpRevision;
            _tmpRevision = _stmt.getLong(_cursorIndexOfRevision);
            final EvidenceType _tmpEvidenceType;
            final String _tmp_5;
            if (_stmt.isNull(_cursorIndexOfEvidenceType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _stmt.getText(_cursorIndexOfEvidenceType);
            }
            // evidenceType, reviewStatus, reviewMethod and deductibility are all passed to their
            // converters as raw text, which may be null.
            _tmpEvidenceType = __ledgerConverters.evidence(_tmp_5);
            final String _tmpReference;
            if (_stmt.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _stmt.getText(_cursorIndexOfReference);
            }
            final String _tmpAttachmentId;
            if (_stmt.isNull(_cursorIndexOfAttachmentId)) {
              _tmpAttachmentId = null;
            } else {
              _tmpAttachmentId = _stmt.getText(_cursorIndexOfAttachmentId);
            }
            final EvidenceReviewStatus _tmpReviewStatus;
            final String _tmp_6;
            if (_stmt.isNull(_cursorIndexOfReviewStatus)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _stmt.getText(_cursorIndexOfReviewStatus);
            }
            _tmpReviewStatus = __ledgerConverters.reviewStatus(_tmp_6);
            final String _tmpReviewedAt;
            if (_stmt.isNull(_cursorIndexOfReviewedAt)) {
              _tmpReviewedAt = null;
            } else {
              _tmpReviewedAt = _stmt.getText(_cursorIndexOfReviewedAt);
            }
            final String _tmpReviewedContentSha256;
            if (_stmt.isNull(_cursorIndexOfReviewedContentSha256)) {
              _tmpReviewedContentSha256 = null;
            } else {
              _tmpReviewedContentSha256 = _stmt.getText(_cursorIndexOfReviewedContentSha256);
            }
            final EvidenceReviewMethod _tmpReviewMethod;
            final String _tmp_7;
            if (_stmt.isNull(_cursorIndexOfReviewMethod)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _stmt.getText(_cursorIndexOfReviewMethod);
            }
            _tmpReviewMethod = __ledgerConverters.reviewMethod(_tmp_7);
            final Deductibility _tmpDeductibility;
            final String _tmp_8;
            if (_stmt.isNull(_cursorIndexOfDeductibility)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _stmt.getText(_cursorIndexOfDeductibility);
            }
            _tmpDeductibility = __ledgerConverters.deductibility(_tmp_8);
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
            }
            _result = new EvidenceReviewEventEntity(_tmpId,_tmpDocumentId,_tmpRevision,_tmpEvidenceType,_tmpReference,_tmpAttachmentId,_tmpReviewStatus,_tmpReviewedAt,_tmpReviewedContentSha256,_tmpReviewMethod,_tmpDeductibility,_tmpConfirmedSeq,_tmpLocalMutationId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Returns all lines of one document by lineNo, without any pending or confirmed filter.
  @Override
  public Object linesForDocument(final String documentId,
      final Continuation<? super List<DocumentLineEntity>> $completion) {
    // This query has no visibility filter. It returns every stored line of the document, including
    // lines whose mutation is in no listed pending state. Ordering by id after lineNo keeps the
    // order stable when two lines share a lineNo.
    final String _sql = "SELECT * FROM document_lines WHERE documentId=? ORDER BY lineNo,id";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<DocumentLineEntity>>() {
      @Override
      @NonNull
      public List<DocumentLineEntity> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // A null documentId binds NULL and returns an empty list.
          if (documentId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, documentId);
          }
          final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _cursorIndexOfLineNo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineNo");
          final int _cursorIndexOfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "label");
          final int _cursorIndexOfGrossAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grossAmount");
          final int _cursorIndexOfTaxCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxCategory");
          final int _cursorIndexOfSupplyAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "supplyAmount");
          final int _cursorIndexOfVatAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vatAmount");
          final int _cursorIndexOfExemptAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "exemptAmount");
          final int _cursorIndexOfTaxRuleVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxRuleVersion");
          final int _cursorIndexOfOriginalLineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalLineId");
          final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final List<DocumentLineEntity> _result = new ArrayList<DocumentLineEntity>();
          while (_stmt.step()) {
            final DocumentLineEntity _item;
            final String _tmpId;
            if (_stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_cursorIndexOfId);
            }
            final String _tmpDocumentId;
            if (_stmt.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _stmt.getText(_cursorIndexOfDocumentId);
            }
            final int _tmpLineNo;
            _tmpLineNo = (int) (_stmt.getLong(_cursorIndexOfLineNo));
            final String _tmpLabel;
            if (_stmt.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _stmt.getText(_cursorIndexOfLabel);
            }
            final long _tmpGrossAmount;
            _tmpGrossAmount = _stmt.getLong(_cursorIndexOfGrossAmount);
            final TaxCategory _tmpTaxCategory;
            final String _tmp_9;
            if (_stmt.isNull(_cursorIndexOfTaxCategory)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _stmt.getText(_cursorIndexOfTaxCategory);
            }
            _tmpTaxCategory = __ledgerConverters.tax(_tmp_9);
            final Long _tmpSupplyAmount;
            if (_stmt.isNull(_cursorIndexOfSupplyAmount)) {
              _tmpSupplyAmount = null;
            } else {
              _tmpSupplyAmount = _stmt.getLong(_cursorIndexOfSupplyAmount);
            }
            final Long _tmpVatAmount;
            if (_stmt.isNull(_cursorIndexOfVatAmount)) {
              _tmpVatAmount = null;
            } else {
              _tmpVatAmount = _stmt.getLong(_cursorIndexOfVatAmount);
            }
            final Long _tmpExemptAmount;
            if (_stmt.isNull(_cursorIndexOfExemptAmount)) {
              _tmpExemptAmount = null;
            } else {
              _tmpExemptAmount = _stmt.getLong(_cursorIndexOfExemptAmount);
            }
            final String _tmpTaxRuleVersion;
            if (_stmt.isNull(_cursorIndexOfTaxRuleVersion)) {
              _tmpTaxRuleVersion = null;
            } else {
              _tmpTaxRuleVersion = _stmt.getText(_cursorIndexOfTaxRuleVersion);
            }
            final String _tmpOriginalLineId;
            if (_stmt.isNull(_cursorIndexOfOriginalLineId)) {
              _tmpOriginalLineId = null;
            } else {
              _tmpOriginalLineId = _stmt.getText(_cursorIndexOfOriginalLineId);
            }
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
            }
            _item = new DocumentLineEntity(_tmpId,_tmpDocumentId,_tmpLineNo,_tmpLabel,_tmpGrossAmount,_tmpTaxCategory,_tmpSupplyAmount,_tmpVatAmount,_tmpExemptAmount,_tmpTaxRuleVersion,_tmpOriginalLineId,_tmpConfirmedSeq,_tmpLocalMutationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Returns all lines of several documents in one query, grouped by document.
  @Override
  public Object linesForDocuments(final List<String> documentIds,
      final Continuation<? super List<DocumentLineEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM document_lines WHERE documentId IN (");
    final int _inputSize = documentIds.size();
    // The number of placeholders is fixed here from documentIds.size(), but binding happens later
    // inside the block. If the list changed size in between, the bound values would no longer
    // match the placeholders. An empty list gives "IN ()", which SQLite accepts and which matches
    // no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Sorting by documentId first keeps each document's lines together, each group in lineNo then
    // id order.
    _stringBuilder.append(") ORDER BY documentId,lineNo,id");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<DocumentLineEntity>>() {
      @Override
      @NonNull
      public List<DocumentLineEntity> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // Values are bound in list order. A null entry binds NULL, which never equals a
          // documentId, so it adds no rows. Duplicate ids add no duplicate rows, because IN only
          // tests membership.
          for (String _item : documentIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
          final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _cursorIndexOfLineNo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lineNo");
          final int _cursorIndexOfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "label");
          final int _cursorIndexOfGrossAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grossAmount");
          final int _cursorIndexOfTaxCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxCategory");
          final int _cursorIndexOfSupplyAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "supplyAmount");
          final int _cursorIndexOfVatAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vatAmount");
          final int _cursorIndexOfExemptAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "exemptAmount");
          final int _cursorIndexOfTaxRuleVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxRuleVersion");
          final int _cursorIndexOfOriginalLineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalLineId");
          final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final List<DocumentLineEntity> _result = new ArrayList<DocumentLineEntity>();
          while (_stmt.step()) {
            final DocumentLineEntity _item_1;
            final String _tmpId;
            if (_stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_cursorIndexOfId);
            }
            final String _tmpDocumentId;
            if (_stmt.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _stmt.getText(_cursorIndexOfDocumentId);
            }
            final int _tmpLineNo;
            _tmpLineNo = (int) (_stmt.getLong(_cursorIndexOfLineNo));
            final String _tmpLabel;
            if (_stmt.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _stmt.getText(_cursorIndexOfLabel);
            }
            final long _tmpGrossAmount;
            _tmpGrossAmount = _stmt.getLong(_cursorIndexOfGrossAmount);
            final TaxCategory _tmpTaxCategory;
            final String _tmp_10;
            if (_stmt.isNull(_cursorIndexOfTaxCategory)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _stmt.getText(_cursorIndexOfTaxCategory);
            }
            _tmpTaxCategory = __ledgerConverters.tax(_tmp_10);
            final Long _tmpSupplyAmount;
            if (_stmt.isNull(_cursorIndexOfSupplyAmount)) {
              _tmpSupplyAmount = null;
            } else {
              _tmpSupplyAmount = _stmt.getLong(_cursorIndexOfSupplyAmount);
            }
            final Long _tmpVatAmount;
            if (_stmt.isNull(_cursorIndexOfVatAmount)) {
              _tmpVatAmount = null;
            } else {
              _tmpVatAmount = _stmt.getLong(_cursorIndexOfVatAmount);
            }
            final Long _tmpExemptAmount;
            if (_stmt.isNull(_cursorIndexOfExemptAmount)) {
              _tmpExemptAmount = null;
            } else {
              _tmpExemptAmount = _stmt.getLong(_cursorIndexOfExemptAmount);
            }
            final String _tmpTaxRuleVersion;
            if (_stmt.isNull(_cursorIndexOfTaxRuleVersion)) {
              _tmpTaxRuleVersion = null;
            } else {
              _tmpTaxRuleVersion = _stmt.getText(_cursorIndexOfTaxRuleVersion);
            }
            final String _tmpOriginalLineId;
            if (_stmt.isNull(_cursorIndexOfOriginalLineId)) {
              _tmpOriginalLineId = null;
            } else {
              _tmpOriginalLineId = _stmt.getText(_cursorIndexOfOriginalLineId);
            }
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
            }
            _item_1 = new DocumentLineEntity(_tmpId,_tmpDocumentId,_tmpLineNo,_tmpLabel,_tmpGrossAmount,_tmpTaxCategory,_tmpSupplyAmount,_tmpVatAmount,_tmpExemptAmount,_tmpTaxRuleVersion,_tmpOriginalLineId,_tmpConfirmedSeq,_tmpLocalMutationId);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Rows for document export within an inclusive businessDate range, ordered by businessDate,
  // postedAt, then id.
  @Override
  public Object exportDocuments(final String from, final String to,
      final Continuation<? super List<ExportDocumentRow>> $completion) {
    // Unlike the line and review queries, this one also keeps rows with no confirmedSeq and no
    // localMutationId. BETWEEN includes both ends and compares businessDate as text, so from, to
    // and the stored dates must share one fixed-width format whose text order is date order.
    final String _sql = "SELECT d.id,d.kind,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.expenseBucket FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.businessDate BETWEEN ? AND ? AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY d.businessDate,d.postedAt,d.id";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<ExportDocumentRow>>() {
      @Override
      @NonNull
      public List<ExportDocumentRow> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (from == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, from);
          }
          // from binds first and to second, matching BETWEEN ? AND ?. If either is null, BETWEEN
          // is never true and the export is empty.
          _argIndex = 2;
          if (to == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, to);
          }
          // These fixed positions follow the SELECT list: id, kind, businessDate, amount, memo,
          // customerName, expenseBucket. Reordering or inserting a selected column means moving
          // these indexes to match.
          final int _columnIndexOfId = 0;
          final int _columnIndexOfKind = 1;
          final int _columnIndexOfBusinessDate = 2;
          final int _columnIndexOfAmount = 3;
          final int _columnIndexOfMemo = 4;
          final int _columnIndexOfCustomerName = 5;
          final int _columnIndexOfExpenseBucket = 6;
          final List<ExportDocumentRow> _result = new ArrayList<ExportDocumentRow>();
          while (_stmt.step()) {
            final ExportDocumentRow _item;
            final String _tmpId;
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_columnIndexOfId);
            }
            final String _tmpKind;
            if (_stmt.isNull(_columnIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _stmt.getText(_columnIndexOfKind);
            }
            final String _tmpBusinessDate;
            if (_stmt.isNull(_columnIndexOfBusinessDate)) {
              _tmpBusinessDate = null;
            } else {
              _tmpBusinessDate = _stmt.getText(_columnIndexOfBusinessDate);
            }
            final long _tmpAmount;
            // amount is d.grossAmount under an alias. It is read into a primitive long, so a NULL
            // becomes 0.
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount);
            final String _tmpMemo;
            if (_stmt.isNull(_columnIndexOfMemo)) {
              _tmpMemo = null;
            } else {
              _tmpMemo = _stmt.getText(_columnIndexOfMemo);
            }
            final String _tmpCustomerName;
            if (_stmt.isNull(_columnIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName);
            }
            final String _tmpExpenseBucket;
            if (_stmt.isNull(_columnIndexOfExpenseBucket)) {
              _tmpExpenseBucket = null;
            } else {
              _tmpExpenseBucket = _stmt.getText(_columnIndexOfExpenseBucket);
            }
            _item = new ExportDocumentRow(_tmpId,_tmpKind,_tmpBusinessDate,_tmpAmount,_tmpMemo,_tmpCustomerName,_tmpExpenseBucket);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Rows for payment export within an inclusive businessDate range, ordered by businessDate then
  // id.
  @Override
  public Object exportPayments(final String from, final String to,
      final Continuation<? super List<ExportPaymentRow>> $completion) {
    // The two LEFT JOINs keep payments that have no document, or whose document has no customer.
    // customerName is the document's own name, else the customer's name, else null. Visibility is
    // the same as in exportDocuments, including rows with no localMutationId.
    final String _sql = "SELECT p.id,p.kind,p.businessDate,p.amount,p.method,COALESCE(d.customerName,c.name) customerName FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.businessDate BETWEEN ? AND ? AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY p.businessDate,p.id";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<ExportPaymentRow>>() {
      @Override
      @NonNull
      public List<ExportPaymentRow> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (from == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, from);
          }
          // The parameter order is the same as in exportDocuments. A null bound on either side
          // returns no payments.
          _argIndex = 2;
          if (to == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, to);
          }
          // These fixed positions follow the SELECT list: id, kind, businessDate, amount, method,
          // customerName. Any change to that list must be mirrored here.
          final int _columnIndexOfId = 0;
          final int _columnIndexOfKind = 1;
          final int _columnIndexOfBusinessDate = 2;
          final int _columnIndexOfAmount = 3;
          final int _columnIndexOfMethod = 4;
          final int _columnIndexOfCustomerName = 5;
          final List<ExportPaymentRow> _result = new ArrayList<ExportPaymentRow>();
          while (_stmt.step()) {
            final ExportPaymentRow _item;
            final String _tmpId;
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_columnIndexOfId);
            }
            final String _tmpKind;
            if (_stmt.isNull(_columnIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _stmt.getText(_columnIndexOfKind);
            }
            final String _tmpBusinessDate;
            if (_stmt.isNull(_columnIndexOfBusinessDate)) {
              _tmpBusinessDate = null;
            } else {
              _tmpBusinessDate = _stmt.getText(_columnIndexOfBusinessDate);
            }
            final long _tmpAmount;
            // A NULL payment amount becomes 0, because the field is a primitive long.
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount);
            final String _tmpMethod;
            if (_stmt.isNull(_columnIndexOfMethod)) {
              _tmpMethod = null;
            } else {
              _tmpMethod = _stmt.getText(_columnIndexOfMethod);
            }
            final String _tmpCustomerName;
            if (_stmt.isNull(_columnIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName);
            }
            _item = new ExportPaymentRow(_tmpId,_tmpKind,_tmpBusinessDate,_tmpAmount,_tmpMethod,_tmpCustomerName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Removes one local attachment row by id.
  @Override
  public Object deleteLocalAttachment(final String id, final Continuation<? super Unit> $completion) {
    // The flags request write access inside a transaction. Deleting an id that does not exist
    // changes nothing and raises no error, and a null id matches no row.
    return DBUtil.performSuspending(__db, false, true, new Function1<SQLiteConnection, Unit>() {
      @Override
      @NonNull
      public Unit invoke(@NonNull final SQLiteConnection _connection) {
        final String _sql = "DELETE FROM local_attachments WHERE id=?";
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          _stmt.step();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Overwrites the state, serverId, errorCode and updatedAt of one local attachment row.
  @Override
  public Object updateLocalAttachment(final String id, final LocalAttachmentState state,
      final String serverId, final String errorCode, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    // This runs as a write inside a transaction, like the delete.
    return DBUtil.performSuspending(__db, false, true, new Function1<SQLiteConnection, Unit>() {
      @Override
      @NonNull
      public Unit invoke(@NonNull final SQLiteConnection _connection) {
        // This only changes an existing row. An unknown id updates nothing, and nothing is
        // inserted. serverId and errorCode are written exactly as passed, so a null clears the
        // stored value.
        final String _sql = "UPDATE local_attachments SET state=?,serverId=?,errorCode=?,updatedAt=? WHERE id=?";
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // state goes through the converter first. If the converter returns null, the state
          // column is set to NULL.
          final String _tmp = __ledgerConverters.attachmentState(state);
          if (_tmp == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _tmp);
          }
          _argIndex = 2;
          if (serverId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, serverId);
          }
          _argIndex = 3;
          if (errorCode == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, errorCode);
          }
          _argIndex = 4;
          // updatedAt is a primitive, so it is always bound, never NULL.
          _stmt.bindLong(_argIndex, updatedAt);
          _argIndex = 5;
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          _stmt.step();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }
}
