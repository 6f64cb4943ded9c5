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
 * Room access to the local ledger tables. Every list and lookup except evidenceForDocument() shows
 * a row only if it is confirmed, has no local mutation, or its mutation is still 'QUEUED',
 * 'PUSHING' or 'ACKNOWLEDGED'.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LedgerDao_Impl implements LedgerDao {
  // One converter instance, shared by every row mapping in this class.
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  private final RoomDatabase __db;

  @Override
  public Object effectiveReceivableByDocument(final String id,
      final Continuation<? super EffectiveReceivable> $completion) {
    // Each amount is the server value plus the summed deltas of pending effects whose mutation is
    // still 'QUEUED', 'PUSHING' or 'ACKNOWLEDGED'. For example, netSaleAmount 10000 with live
    // deltas +2000 and -500 reads as 11500. With no live effects SUM gives NULL, and COALESCE
    // turns that into 0, so the stored value comes back unchanged. The outer WHERE hides a
    // receivable created by a local mutation that has left those three statuses.
    final String _sql = "SELECT r.id,r.sourceDocumentId,r.customerId,r.customerName,r.sourceDate,\n r.netSaleAmount+COALESCE((SELECT SUM(e.netSaleDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netSaleAmount,\n r.netOpeningAmount+COALESCE((SELECT SUM(e.netOpeningDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netOpeningAmount,\n r.netReceivedAmount+COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netReceivedAmount,\n r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) receivableAmount,r.version,r.confirmedSeq\n FROM receivables r WHERE r.sourceDocumentId=? AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) LIMIT 1";
    // Read-only and run outside a transaction. The query is a single SELECT, so it needs no
    // transaction of its own.
    return DBUtil.performSuspending(__db, true, false, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // SQL NULL never equals anything, so a null id matches no row and the result is null.
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          // Stays null when no visible receivable matches the document.
          final EffectiveReceivable _result;
          if (_stmt.step()) {
            final String _tmpId;
            if (_stmt.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(0);
            }
            final String _tmpSourceDocumentId;
            if (_stmt.isNull(1)) {
              _tmpSourceDocumentId = null;
            } else {
              _tmpSourceDocumentId = _stmt.getText(1);
            }
            final String _tmpCustomerId;
            if (_stmt.isNull(2)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _stmt.getText(2);
            }
            final String _tmpCustomerName;
            if (_stmt.isNull(3)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _stmt.getText(3);
            }
            final String _tmpSourceDate;
            if (_stmt.isNull(4)) {
              _tmpSourceDate = null;
            } else {
              _tmpSourceDate = _stmt.getText(4);
            }
            // The four amounts and version are read with getLong and no null check. After the
            // COALESCE above, the amounts are NULL only if the stored value is NULL.
            final long _tmpNetSaleAmount;
            _tmpNetSaleAmount = _stmt.getLong(5);
            final long _tmpNetOpeningAmount;
            _tmpNetOpeningAmount = _stmt.getLong(6);
            final long _tmpNetReceivedAmount;
            _tmpNetReceivedAmount = _stmt.getLong(7);
            final long _tmpReceivableAmount;
            _tmpReceivableAmount = _stmt.getLong(8);
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(9);
            // Checked for NULL first so an unconfirmed receivable keeps a null confirmedSeq
            // instead of reading as 0.
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(10)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(10);
            }
            _result = new EffectiveReceivable(_tmpId,_tmpSourceDocumentId,_tmpCustomerId,_tmpCustomerName,_tmpSourceDate,_tmpNetSaleAmount,_tmpNetOpeningAmount,_tmpNetReceivedAmount,_tmpReceivableAmount,_tmpVersion,_tmpConfirmedSeq);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _stmt.close();
        }
    }, $completion);
  }

  @Override
  public Flow<List<CustomerListItem>> customers() {
    // A live pending edit overrides name, phone, note and archived as a whole. industryCategory
    // and businessRegistrationNumber are overridden only when their *Set flag is 1, so an edit can
    // leave them alone or set them, including to NULL. pending is 1 exactly when a live edit was
    // joined. Each joined edit adds its own row, so one row per customer holds only while a
    // customer has at most one live edit.
    final String _sql = "SELECT c.id,CASE WHEN e.mutationId IS NULL THEN c.name ELSE e.name END name,CASE WHEN e.mutationId IS NULL THEN c.phone ELSE e.phone END phone,CASE WHEN e.mutationId IS NULL THEN c.note ELSE e.note END note,CASE WHEN e.mutationId IS NULL THEN c.archived ELSE e.archived END archived,c.version,c.receivablesVersion,CASE WHEN e.mutationId IS NULL THEN 0 ELSE 1 END pending,CASE WHEN e.industryCategorySet=1 THEN e.industryCategory ELSE c.industryCategory END industryCategory,CASE WHEN e.businessRegistrationNumberSet=1 THEN e.businessRegistrationNumber ELSE c.businessRegistrationNumber END businessRegistrationNumber FROM customers c LEFT JOIN pending_customer_edits e ON e.customerId=c.id AND e.mutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')) WHERE c.confirmedSeq IS NOT NULL OR c.localMutationId IS NULL OR c.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')) ORDER BY archived,name";
    // The flow re-runs whenever any listed table changes. pending_changes is listed because a
    // status change alone can show or hide rows. Any table added to the query must be added here
    // too, or the list will not refresh.
    return FlowUtil.createFlow(__db, false, new String[] {"customers","pending_customer_edits",
        "pending_changes"}, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          // Empty when no row is visible; never null.
          final List<CustomerListItem> _result = new ArrayList<CustomerListItem>();
          while (_stmt.step()) {
            final CustomerListItem _item;
            final String _tmpId;
            if (_stmt.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(0);
            }
            final String _tmpName;
            if (_stmt.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _stmt.getText(1);
            }
            final String _tmpPhone;
            if (_stmt.isNull(2)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _stmt.getText(2);
            }
            final String _tmpNote;
            if (_stmt.isNull(3)) {
              _tmpNote = null;
            } else {
              _tmpNote = _stmt.getText(3);
            }
            final boolean _tmpArchived;
            final int _tmp;
            // archived is stored as an integer; any nonzero value reads as true.
            _tmp = (int) (_stmt.getLong(4));
            _tmpArchived = _tmp != 0;
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(5);
            final long _tmpReceivablesVersion;
            _tmpReceivablesVersion = _stmt.getLong(6);
            final boolean _tmpPending;
            final int _tmp_1;
            // pending is 0 or 1 from the CASE in the query.
            _tmp_1 = (int) (_stmt.getLong(7));
            _tmpPending = _tmp_1 != 0;
            final String _tmpIndustryCategory;
            if (_stmt.isNull(8)) {
              _tmpIndustryCategory = null;
            } else {
              _tmpIndustryCategory = _stmt.getText(8);
            }
            final String _tmpBusinessRegistrationNumber;
            if (_stmt.isNull(9)) {
              _tmpBusinessRegistrationNumber = null;
            } else {
              _tmpBusinessRegistrationNumber = _stmt.getText(9);
            }
            _item = new CustomerListItem(_tmpId,_tmpName,_tmpPhone,_tmpNote,_tmpArchived,_tmpVersion,_tmpReceivablesVersion,_tmpPending,_tmpIndustryCategory,_tmpBusinessRegistrationNumber);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
    });
  }

  @Override
  public Flow<List<LedgerActivity>> recent() {
    // Document ids get 'D:' and payment ids 'P:', so ids from the two tables cannot collide in the
    // union. Collection payments are merged by collectionGroupId, falling back to their own id,
    // and by kind and businessDate, with amounts summed. For example, 3000, 2000 and 5000 in one
    // group on one date become a single 10000 row. A reversal in the same group, or the same group
    // on another date, stays a separate row.
    final String _sql = "SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType,1 sortRank,d.postedAt sortAt FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))\n UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL,2,MAX(p.rowid) FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n ) ORDER BY businessDate DESC,sortRank DESC,sortAt DESC,id DESC LIMIT 30";
    // Same invalidation rule: every table the query reads, pending_changes included, must appear
    // here.
    return FlowUtil.createFlow(__db, false, new String[] {"documents","customers",
        "pending_changes","payments"}, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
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

  @Override
  public Flow<List<LedgerActivity>> allActivities() {
    // Same query as recent() without LIMIT 30. Keep the two in step when either changes.
    final String _sql = "SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType,1 sortRank,d.postedAt sortAt FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))\n UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL,2,MAX(p.rowid) FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n ) ORDER BY businessDate DESC,sortRank DESC,sortAt DESC,id DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"documents","customers",
        "pending_changes","payments"}, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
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

  @Override
  public Flow<List<DocumentEvidenceEntity>> evidenceRecords() {
    // Shows only rows that are confirmed, carry no local mutation, or belong to a mutation still
    // 'QUEUED', 'PUSHING' or 'ACKNOWLEDGED'.
    final String _sql = "SELECT * FROM document_evidence WHERE confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))";
    return FlowUtil.createFlow(__db, false, new String[] {"document_evidence",
        "pending_changes"}, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          // Columns are found by name because of SELECT *. Reordering table columns is harmless,
          // but renaming one makes this throw before any row is read.
          final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _columnIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _columnIndexOfEvidenceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "evidenceType");
          final int _columnIndexOfReference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reference");
          final int _columnIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
          final int _columnIndexOfReviewStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewStatus");
          final int _columnIndexOfReviewedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedAt");
          final int _columnIndexOfReviewedContentSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedContentSha256");
          final int _columnIndexOfReviewMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewMethod");
          final int _columnIndexOfDeductibility = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deductibility");
          final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final List<DocumentEvidenceEntity> _result = new ArrayList<DocumentEvidenceEntity>();
          while (_stmt.step()) {
            final DocumentEvidenceEntity _item;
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
            final EvidenceType _tmpEvidenceType;
            final String _tmp;
            if (_stmt.isNull(_columnIndexOfEvidenceType)) {
              _tmp = null;
            } else {
              _tmp = _stmt.getText(_columnIndexOfEvidenceType);
            }
            // The converter is called even when the column is NULL, and receives null in that
            // case.
            _tmpEvidenceType = __ledgerConverters.evidence(_tmp);
            final String _tmpReference;
            if (_stmt.isNull(_columnIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _stmt.getText(_columnIndexOfReference);
            }
            final String _tmpAttachmentId;
            if (_stmt.isNull(_columnIndexOfAttachmentId)) {
              _tmpAttachmentId = null;
            } else {
              _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId);
            }
            final EvidenceReviewStatus _tmpReviewStatus;
            final String _tmp_1;
            if (_stmt.isNull(_columnIndexOfReviewStatus)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _stmt.getText(_columnIndexOfReviewStatus);
            }
            _tmpReviewStatus = __ledgerConverters.reviewStatus(_tmp_1);
            final String _tmpReviewedAt;
            if (_stmt.isNull(_columnIndexOfReviewedAt)) {
              _tmpReviewedAt = null;
            } else {
              _tmpReviewedAt = _stmt.getText(_columnIndexOfReviewedAt);
            }
            final String _tmpReviewedContentSha256;
            if (_stmt.isNull(_columnIndexOfReviewedContentSha256)) {
              _tmpReviewedContentSha256 = null;
            } else {
              _tmpReviewedContentSha256 = _stmt.getText(_columnIndexOfReviewedContentSha256);
            }
            final EvidenceReviewMethod _tmpReviewMethod;
            final String _tmp_2;
            if (_stmt.isNull(_columnIndexOfReviewMethod)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _stmt.getText(_columnIndexOfReviewMethod);
            }
            _tmpReviewMethod = __ledgerConverters.reviewMethod(_tmp_2);
            final Deductibility _tmpDeductibility;
            final String _tmp_3;
            if (_stmt.isNull(_columnIndexOfDeductibility)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _stmt.getText(_columnIndexOfDeductibility);
            }
            _tmpDeductibility = __ledgerConverters.deductibility(_tmp_3);
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
            }
            _item = new DocumentEvidenceEntity(_tmpId,_tmpDocumentId,_tmpEvidenceType,_tmpReference,_tmpAttachmentId,_tmpReviewStatus,_tmpReviewedAt,_tmpReviewedContentSha256,_tmpReviewMethod,_tmpDeductibility,_tmpConfirmedSeq,_tmpLocalMutationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
    });
  }

  @Override
  public Object evidenceForDocument(final String id,
      final Continuation<? super DocumentEvidenceEntity> $completion) {
    // Unlike evidenceRecords(), this query applies no pending-status filter. It can return a row
    // whose local mutation is no longer 'QUEUED', 'PUSHING' or 'ACKNOWLEDGED'. LIMIT 1 returns at
    // most one row per document.
    final String _sql = "SELECT * FROM document_evidence WHERE documentId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          // Looked up by name for the same reason as in evidenceRecords().
          final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _columnIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
          final int _columnIndexOfEvidenceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "evidenceType");
          final int _columnIndexOfReference = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reference");
          final int _columnIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
          final int _columnIndexOfReviewStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewStatus");
          final int _columnIndexOfReviewedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedAt");
          final int _columnIndexOfReviewedContentSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewedContentSha256");
          final int _columnIndexOfReviewMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reviewMethod");
          final int _columnIndexOfDeductibility = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deductibility");
          final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final DocumentEvidenceEntity _result;
          if (_stmt.step()) {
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
            final EvidenceType _tmpEvidenceType;
            final String _tmp;
            if (_stmt.isNull(_columnIndexOfEvidenceType)) {
              _tmp = null;
            } else {
              _tmp = _stmt.getText(_columnIndexOfEvidenceType);
            }
            _tmpEvidenceType = __ledgerConverters.evidence(_tmp);
            final String _tmpReference;
            if (_stmt.isNull(_columnIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _stmt.getText(_columnIndexOfReference);
            }
            final String _tmpAttachmentId;
            if (_stmt.isNull(_columnIndexOfAttachmentId)) {
              _tmpAttachmentId = null;
            } else {
              _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId);
            }
            final EvidenceReviewStatus _tmpReviewStatus;
            final String _tmp_1;
            if (_stmt.isNull(_columnIndexOfReviewStatus)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _stmt.getText(_columnIndexOfReviewStatus);
            }
            _tmpReviewStatus = __ledgerConverters.reviewStatus(_tmp_1);
            final String _tmpReviewedAt;
            if (_stmt.isNull(_columnIndexOfReviewedAt)) {
              _tmpReviewedAt = null;
            } else {
              _tmpReviewedAt = _stmt.getText(_columnIndexOfReviewedAt);
            }
            final String _tmpReviewedContentSha256;
            if (_stmt.isNull(_columnIndexOfReviewedContentSha256)) {
              _tmpReviewedContentSha256 = null;
            } else {
              _tmpReviewedContentSha256 = _stmt.getText(_columnIndexOfReviewedContentSha256);
            }
            final EvidenceReviewMethod _tmpReviewMethod;
            final String _tmp_2;
            if (_stmt.isNull(_columnIndexOfReviewMethod)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _stmt.getText(_columnIndexOfReviewMethod);
            }
            _tmpReviewMethod = __ledgerConverters.reviewMethod(_tmp_2);
            final Deductibility _tmpDeductibility;
            final String _tmp_3;
            if (_stmt.isNull(_columnIndexOfDeductibility)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _stmt.getText(_columnIndexOfDeductibility);
            }
            _tmpDeductibility = __ledgerConverters.deductibility(_tmp_3);
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
            }
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
            }
            _result = new DocumentEvidenceEntity(_tmpId,_tmpDocumentId,_tmpEvidenceType,_tmpReference,_tmpAttachmentId,_tmpReviewStatus,_tmpReviewedAt,_tmpReviewedContentSha256,_tmpReviewMethod,_tmpDeductibility,_tmpConfirmedSeq,_tmpLocalMutationId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _stmt.close();
        }
    }, $completion);
  }

  @Override
  public Object latestEvidenceReviewRevision(final String documentId,
      final Continuation<? super Long> $completion) {
    // MAX without GROUP BY always yields exactly one row, and COALESCE makes it 0 when no event is
    // visible. For example, revisions 1, 2 and 3 confirmed plus 4 from a mutation no longer live
    // returns 3. Unlike the other filters here, this one has no localMutationId IS NULL branch. A
    // row with neither a confirmedSeq nor a localMutationId is never counted.
    final String _sql = "SELECT COALESCE(MAX(revision),0) FROM evidence_review_events WHERE documentId=? AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))";
    return DBUtil.performSuspending(__db, true, false, _connection -> {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (documentId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, documentId);
          }
          final Long _result;
          // The aggregate always returns a row, so in practice this yields the COALESCEd value, 0
          // when nothing is visible.
          if (_stmt.step()) {
            if (_stmt.isNull(0)) {
              _result = null;
            } else {
              _result = _stmt.getLong(0);
            }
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
