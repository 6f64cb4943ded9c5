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
 * Room DAO over the ledger tables. Every query uses the same visibility rule: a row shows if it is
 * server-confirmed, has no local mutation, or its local mutation is still QUEUED, PUSHING or
 * ACKNOWLEDGED in pending_changes. Rows tied to any other mutation status, or to a mutation no
 * longer in pending_changes, drop out of every result.
 */
public final class LedgerDao_Impl implements LedgerDao {
  /**
   * One converter instance turns every stored enum name back into its type, so a renamed enum
   * constant must stay readable here.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();
  private final RoomDatabase __db;

  /**
   * Emits one evidence view per visible expense or expense reversal. The latest visible review
   * event takes priority over the document's base evidence row, which takes priority over the
   * literal defaults.
   */
  @Override
  public Flow<List<EffectiveDocumentEvidence>> effectiveEvidenceRecords() {
    // Review events are looked up under COALESCE(originalDocumentId, id), so a reversal shows the
    // review history of the document it reverses. A review event counts only if it is confirmed or
    // its mutation is still in one of the three live statuses. Unlike documents, an event with
    // neither confirmedSeq nor localMutationId is never chosen. reference, attachmentId and
    // reviewedContentSha256 switch on r.id instead of using COALESCE, so those three always come
    // from a single source. For example, a chosen review with reference NULL over a base reference
    // "A" yields NULL, not "A". revision is 0 exactly when no review event was chosen. The
    // trailing d.id keeps rows with equal date and postedAt in a fixed order between emissions.
    final String _sql = "SELECT d.id documentId,\n"+
            " COALESCE(r.evidenceType,b.evidenceType,'NONE') evidenceType,\n"+
            " CASE WHEN r.id IS NULL THEN b.reference ELSE r.reference END reference,\n"+
            " COALESCE(r.reviewStatus,b.reviewStatus,'UNREVIEWED') reviewStatus,\n"+
            " COALESCE(r.reviewMethod,b.reviewMethod,'NONE') reviewMethod,\n"+
            " COALESCE(r.deductibility,b.deductibility,'UNREVIEWED') deductibility,\n"+
            " CASE WHEN r.id IS NULL THEN b.attachmentId ELSE r.attachmentId END attachmentId,\n"+
            " CASE WHEN r.id IS NULL THEN b.reviewedContentSha256 ELSE r.reviewedContentSha256 END reviewedContentSha256,\n"+
            " COALESCE(r.revision,0) revision\n"+
            " FROM documents d\n"+
            " LEFT JOIN document_evidence b ON b.documentId=d.id\n"+
            " LEFT JOIN evidence_review_events r ON r.documentId=COALESCE(d.originalDocumentId,d.id)\n"+
            "  AND r.revision=(SELECT MAX(x.revision) FROM evidence_review_events x WHERE x.documentId=COALESCE(d.originalDocumentId,d.id) AND (x.confirmedSeq IS NOT NULL OR x.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))))\n"+
            " WHERE d.kind IN ('EXPENSE','EXPENSE_REVERSAL')\n"+
            "  AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))\n"+
            " ORDER BY d.businessDate DESC,d.postedAt DESC,d.id";
    // pending_changes is observed because a status change alone can show or hide rows without
    // touching the data tables. Dropping any name from this list stops re-emission on changes to
    // that table.
    return FlowUtil.createFlow(__db, false, new String[] {"documents","document_evidence","evidence_review_events","pending_changes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<EffectiveDocumentEvidence> _result = new ArrayList<EffectiveDocumentEvidence>();
        while (_stmt.step()) {
          final EffectiveDocumentEvidence _item;
          final String _tmpDocumentId;
          // The indices 0 to 8 follow the SELECT column order, so reordering or inserting a column
          // in the SQL must shift every index below.
          if (_stmt.isNull(0)) {
            _tmpDocumentId = null;
          } else {
            _tmpDocumentId = _stmt.getText(0);
          }
          final EvidenceType _tmpEvidenceType;
          final String _tmp;
          if (_stmt.isNull(1)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(1);
          }
          // evidenceType, reviewStatus, reviewMethod and deductibility are never NULL from this
          // query because each COALESCE ends in a literal.
          _tmpEvidenceType = __ledgerConverters.evidence(_tmp);
          final String _tmpReference;
          if (_stmt.isNull(2)) {
            _tmpReference = null;
          } else {
            _tmpReference = _stmt.getText(2);
          }
          final EvidenceReviewStatus _tmpReviewStatus;
          final String _tmp_1;
          if (_stmt.isNull(3)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(3);
          }
          _tmpReviewStatus = __ledgerConverters.reviewStatus(_tmp_1);
          final EvidenceReviewMethod _tmpReviewMethod;
          final String _tmp_2;
          if (_stmt.isNull(4)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(4);
          }
          _tmpReviewMethod = __ledgerConverters.reviewMethod(_tmp_2);
          final Deductibility _tmpDeductibility;
          final String _tmp_3;
          if (_stmt.isNull(5)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(5);
          }
          _tmpDeductibility = __ledgerConverters.deductibility(_tmp_3);
          final String _tmpAttachmentId;
          if (_stmt.isNull(6)) {
            _tmpAttachmentId = null;
          } else {
            _tmpAttachmentId = _stmt.getText(6);
          }
          final String _tmpReviewedContentSha256;
          if (_stmt.isNull(7)) {
            _tmpReviewedContentSha256 = null;
          } else {
            _tmpReviewedContentSha256 = _stmt.getText(7);
          }
          final long _tmpRevision;
          // Read without a null check because COALESCE(r.revision,0) always yields a number.
          _tmpRevision = _stmt.getLong(8);
          _item = new EffectiveDocumentEvidence(_tmpDocumentId,_tmpEvidenceType,_tmpReference,_tmpReviewStatus,_tmpReviewMethod,_tmpDeductibility,_tmpAttachmentId,_tmpReviewedContentSha256,_tmpRevision);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * One-shot read of a document's visible payments, oldest business date first, with id as the
   * tie-break.
   */
  @Override
  public Object paymentsForDocument(final String id,
      final Continuation<? super List<PaymentEntity>> $completion) {
    // documentId=? never matches when bound to NULL, so a null id returns an empty list, not every
    // payment.
    final String _sql = "SELECT * FROM payments WHERE documentId=? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate,id";
    // Runs as a read-only connection outside a transaction. This differs from the Flow queries,
    // which re-run on table changes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // SELECT * leaves column positions to the table layout, so indices are resolved by name. A
        // renamed or removed column fails here before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
        final int _columnIndexOfAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount");
        final int _columnIndexOfMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "method");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
        final int _columnIndexOfCollectionGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionGroupId");
        final int _columnIndexOfReceivableAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivableAccountId");
        final int _columnIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
        final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
        final int _columnIndexOfSourcePaymentEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourcePaymentEventId");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
        final List<PaymentEntity> _result = new ArrayList<PaymentEntity>();
        while (_stmt.step()) {
          final PaymentEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpDocumentId;
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null;
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
          }
          final long _tmpAmount;
          // amount is read as a primitive long, so the entity cannot carry a missing amount.
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount);
          final PaymentMethod _tmpMethod;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfMethod);
          }
          _tmpMethod = __ledgerConverters.paymentMethod(_tmp);
          final PaymentKind _tmpKind;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfKind);
          }
          _tmpKind = __ledgerConverters.paymentKind(_tmp_1);
          final String _tmpBusinessDate;
          if (_stmt.isNull(_columnIndexOfBusinessDate)) {
            _tmpBusinessDate = null;
          } else {
            _tmpBusinessDate = _stmt.getText(_columnIndexOfBusinessDate);
          }
          final String _tmpCollectionGroupId;
          if (_stmt.isNull(_columnIndexOfCollectionGroupId)) {
            _tmpCollectionGroupId = null;
          } else {
            _tmpCollectionGroupId = _stmt.getText(_columnIndexOfCollectionGroupId);
          }
          final String _tmpReceivableAccountId;
          if (_stmt.isNull(_columnIndexOfReceivableAccountId)) {
            _tmpReceivableAccountId = null;
          } else {
            _tmpReceivableAccountId = _stmt.getText(_columnIndexOfReceivableAccountId);
          }
          final Long _tmpServerVersion;
          if (_stmt.isNull(_columnIndexOfServerVersion)) {
            _tmpServerVersion = null;
          } else {
            _tmpServerVersion = _stmt.getLong(_columnIndexOfServerVersion);
          }
          final Long _tmpConfirmedSeq;
          if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
            _tmpConfirmedSeq = null;
          } else {
            _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
          }
          final String _tmpSourcePaymentEventId;
          if (_stmt.isNull(_columnIndexOfSourcePaymentEventId)) {
            _tmpSourcePaymentEventId = null;
          } else {
            _tmpSourcePaymentEventId = _stmt.getText(_columnIndexOfSourcePaymentEventId);
          }
          final String _tmpReason;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason);
          }
          final String _tmpLocalMutationId;
          if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
            _tmpLocalMutationId = null;
          } else {
            _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
          }
          _item = new PaymentEntity(_tmpId,_tmpDocumentId,_tmpAmount,_tmpMethod,_tmpKind,_tmpBusinessDate,_tmpCollectionGroupId,_tmpReceivableAccountId,_tmpServerVersion,_tmpConfirmedSeq,_tmpSourcePaymentEventId,_tmpReason,_tmpLocalMutationId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Emits one customer's activity feed: each visible document, plus receivable collections and
   * their reversals merged into one row per collection group, kind and business date.
   */
  @Override
  public Flow<List<LedgerActivity>> customerActivities(final String customerId) {
    // The 'D:' and 'P:' prefixes keep document ids and payment group ids distinct in one id
    // column. Payments without a collectionGroupId group under their own id, so each stands alone.
    // For example, two visible RECEIVABLE_COLLECTION payments in group G on one date, for 3000 and
    // 2000, become a single row 'P:G' with amount 5000. A COLLECTION_REVERSAL in the same group
    // stays a separate row because kind is part of the grouping. Payment rows carry an empty memo
    // and NULL evidenceType. MAX picks one customer name across the grouped payments. Ordering by
    // id DESC within a date puts 'P:' rows before 'D:' rows.
    final String _sql = "SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n"+
            " SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.customerId=? AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))\n"+
            " UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL FROM payments p JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE d.customerId=? AND p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n"+
            " ) ORDER BY businessDate DESC,id DESC";
    // customers is observed so that a renamed customer re-emits rows that fall back to c.name.
    return FlowUtil.createFlow(__db, false, new String[] {"documents","customers","pending_changes","payments"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The same customerId fills both placeholders, one per branch of the UNION ALL, so both
        // halves always filter on the same customer. A null customerId matches nothing in either
        // branch and emits an empty list.
        int _argIndex = 1;
        if (customerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, customerId);
        }
        _argIndex = 2;
        if (customerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, customerId);
        }
        final List<LedgerActivity> _result = new ArrayList<LedgerActivity>();
        while (_stmt.step()) {
          final LedgerActivity _item;
          final String _tmpId;
          if (_stmt.isNull(0)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(0);
          }
          final String _tmpType;
          if (_stmt.isNull(1)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(1);
          }
          final String _tmpBusinessDate;
          if (_stmt.isNull(2)) {
            _tmpBusinessDate = null;
          } else {
            _tmpBusinessDate = _stmt.getText(2);
          }
          final long _tmpAmount;
          // For payment rows this is the SUM over the group. For document rows it is grossAmount.
          _tmpAmount = _stmt.getLong(3);
          final String _tmpMemo;
          if (_stmt.isNull(4)) {
            _tmpMemo = null;
          } else {
            _tmpMemo = _stmt.getText(4);
          }
          final String _tmpCustomerName;
          if (_stmt.isNull(5)) {
            _tmpCustomerName = null;
          } else {
            _tmpCustomerName = _stmt.getText(5);
          }
          final String _tmpEvidenceType;
          if (_stmt.isNull(6)) {
            _tmpEvidenceType = null;
          } else {
            _tmpEvidenceType = _stmt.getText(6);
          }
          _item = new LedgerActivity(_tmpId,_tmpType,_tmpBusinessDate,_tmpAmount,_tmpMemo,_tmpCustomerName,_tmpEvidenceType);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Emits visible sales and sale reversals, newest business date first, then newest postedAt.
   */
  @Override
  public Flow<List<DocumentEntity>> sales() {
    // Reversals are listed alongside the sales they reverse. Netting them out is left to the
    // consumer of this list.
    final String _sql = "SELECT * FROM documents WHERE kind IN ('SALE','SALE_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate DESC,postedAt DESC";
    // Same observed tables as expenses(): documents for the data and pending_changes for
    // visibility.
    return FlowUtil.createFlow(__db, false, new String[] {"documents","pending_changes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Resolved by name because SELECT * follows the table's column order, not the SQL text.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
        final int _columnIndexOfGrossAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grossAmount");
        final int _columnIndexOfMemo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memo");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerId");
        final int _columnIndexOfCustomerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerName");
        final int _columnIndexOfExpenseBucket = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expenseBucket");
        final int _columnIndexOfEvidenceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "evidenceType");
        final int _columnIndexOfTaxCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxCategory");
        final int _columnIndexOfPostedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "postedAt");
        final int _columnIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
        final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
        final int _columnIndexOfOriginalDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalDocumentId");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
        final List<DocumentEntity> _result = new ArrayList<DocumentEntity>();
        while (_stmt.step()) {
          final DocumentEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final DocumentKind _tmpKind;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfKind);
          }
          _tmpKind = __ledgerConverters.documentKind(_tmp);
          final String _tmpBusinessDate;
          if (_stmt.isNull(_columnIndexOfBusinessDate)) {
            _tmpBusinessDate = null;
          } else {
            _tmpBusinessDate = _stmt.getText(_columnIndexOfBusinessDate);
          }
          final long _tmpGrossAmount;
          _tmpGrossAmount = _stmt.getLong(_columnIndexOfGrossAmount);
          final String _tmpMemo;
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null;
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo);
          }
          final String _tmpCustomerId;
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null;
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId);
          }
          final String _tmpCustomerName;
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null;
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName);
          }
          final ExpenseBucket _tmpExpenseBucket;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfExpenseBucket)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfExpenseBucket);
          }
          _tmpExpenseBucket = __ledgerConverters.bucket(_tmp_1);
          final EvidenceType _tmpEvidenceType;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfEvidenceType)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEvidenceType);
          }
          _tmpEvidenceType = __ledgerConverters.evidence(_tmp_2);
          final String _tmpTaxCategory;
          if (_stmt.isNull(_columnIndexOfTaxCategory)) {
            _tmpTaxCategory = null;
          } else {
            _tmpTaxCategory = _stmt.getText(_columnIndexOfTaxCategory);
          }
          final long _tmpPostedAt;
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt);
          final Long _tmpServerVersion;
          if (_stmt.isNull(_columnIndexOfServerVersion)) {
            _tmpServerVersion = null;
          } else {
            _tmpServerVersion = _stmt.getLong(_columnIndexOfServerVersion);
          }
          final Long _tmpConfirmedSeq;
          if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
            _tmpConfirmedSeq = null;
          } else {
            _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
          }
          final String _tmpOriginalDocumentId;
          if (_stmt.isNull(_columnIndexOfOriginalDocumentId)) {
            _tmpOriginalDocumentId = null;
          } else {
            _tmpOriginalDocumentId = _stmt.getText(_columnIndexOfOriginalDocumentId);
          }
          final String _tmpReason;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason);
          }
          final String _tmpLocalMutationId;
          if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
            _tmpLocalMutationId = null;
          } else {
            _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
          }
          _item = new DocumentEntity(_tmpId,_tmpKind,_tmpBusinessDate,_tmpGrossAmount,_tmpMemo,_tmpCustomerId,_tmpCustomerName,_tmpExpenseBucket,_tmpEvidenceType,_tmpTaxCategory,_tmpPostedAt,_tmpServerVersion,_tmpConfirmedSeq,_tmpOriginalDocumentId,_tmpReason,_tmpLocalMutationId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Emits visible expenses and expense reversals with the same ordering and visibility rule as
   * sales(). Review state is not applied here; effectiveEvidenceRecords() supplies it.
   */
  @Override
  public Flow<List<DocumentEntity>> expenses() {
    // Only kind differs from the sales() query. Keep the two visibility clauses identical so that
    // a document never shows in one list under a different rule than in the other.
    final String _sql = "SELECT * FROM documents WHERE kind IN ('EXPENSE','EXPENSE_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate DESC,postedAt DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"documents","pending_changes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
        final int _columnIndexOfGrossAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grossAmount");
        final int _columnIndexOfMemo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memo");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerId");
        final int _columnIndexOfCustomerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerName");
        final int _columnIndexOfExpenseBucket = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expenseBucket");
        final int _columnIndexOfEvidenceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "evidenceType");
        final int _columnIndexOfTaxCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taxCategory");
        final int _columnIndexOfPostedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "postedAt");
        final int _columnIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
        final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
        final int _columnIndexOfOriginalDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalDocumentId");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
        final List<DocumentEntity> _result = new ArrayList<DocumentEntity>();
        while (_stmt.step()) {
          final DocumentEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final DocumentKind _tmpKind;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfKind);
          }
          _tmpKind = __ledgerConverters.documentKind(_tmp);
          final String _tmpBusinessDate;
          if (_stmt.isNull(_columnIndexOfBusinessDate)) {
            _tmpBusinessDate = null;
          } else {
            _tmpBusinessDate = _stmt.getText(_columnIndexOfBusinessDate);
          }
          final long _tmpGrossAmount;
          _tmpGrossAmount = _stmt.getLong(_columnIndexOfGrossAmount);
          final String _tmpMemo;
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null;
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo);
          }
          final String _tmpCustomerId;
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null;
          } else {
            _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId);
          }
          final String _tmpCustomerName;
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null;
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName);
          }
          final ExpenseBucket _tmpExpenseBucket;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfExpenseBucket)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfExpenseBucket);
          }
          _tmpExpenseBucket = __ledgerConverters.bucket(_tmp_1);
          final EvidenceType _tmpEvidenceType;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfEvidenceType)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEvidenceType);
          }
          _tmpEvidenceType = __ledgerConverters.evidence(_tmp_2);
          final String _tmpTaxCategory;
          if (_stmt.isNull(_columnIndexOfTaxCategory)) {
            _tmpTaxCategory = null;
          } else {
            _tmpTaxCategory = _stmt.getText(_columnIndexOfTaxCategory);
          }
          final long _tmpPostedAt;
          _tmpPostedAt = _stmt.getLong(_columnIndexOfPostedAt);
          final Long _tmpServerVersion;
          if (_stmt.isNull(_columnIndexOfServerVersion)) {
            _tmpServerVersion = null;
          } else {
            _tmpServerVersion = _stmt.getLong(_columnIndexOfServerVersion);
          }
          final Long _tmpConfirmedSeq;
          if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
            _tmpConfirmedSeq = null;
          } else {
            _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
          }
          final String _tmpOriginalDocumentId;
          if (_stmt.isNull(_columnIndexOfOriginalDocumentId)) {
            _tmpOriginalDocumentId = null;
          } else {
            _tmpOriginalDocumentId = _stmt.getText(_columnIndexOfOriginalDocumentId);
          }
          final String _tmpReason;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason);
          }
          final String _tmpLocalMutationId;
          if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
            _tmpLocalMutationId = null;
          } else {
            _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
          }
          _item = new DocumentEntity(_tmpId,_tmpKind,_tmpBusinessDate,_tmpGrossAmount,_tmpMemo,_tmpCustomerId,_tmpCustomerName,_tmpExpenseBucket,_tmpEvidenceType,_tmpTaxCategory,_tmpPostedAt,_tmpServerVersion,_tmpConfirmedSeq,_tmpOriginalDocumentId,_tmpReason,_tmpLocalMutationId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

}
