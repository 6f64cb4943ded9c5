package com.valtavia.daybook.data;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements LedgerDao by running SQL over the receivables, customers, documents and
 * pending-change tables and mapping each row into its entity or projection type. Every method
 * prepares its statement inside the connection callback and closes it in a finally block, so a
 * mapping failure still releases the statement.
 */
public final class LedgerDao_Impl implements LedgerDao {
  /**
   * One converter instance is shared by every query that turns stored text into DocumentKind,
   * ExpenseBucket or EvidenceType.
   */
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  private final RoomDatabase __db;

  /**
   * Emits the outstanding balance per customer and emits again whenever any of the four listed
   * tables changes. Only customers whose summed balance is above zero appear, sorted by name.
   */
  @Override
  public Flow<List<CustomerBalance>> balances() {
    // A receivable row is visible if its sequence is confirmed, if it has no local mutation, or if
    // its local mutation is still QUEUED, PUSHING or ACKNOWLEDGED. Rows from a mutation in any
    // other status drop out. Each visible row's receivableAmount is adjusted by the summed
    // receivableDelta of its effects whose mutation is in the same three statuses. For example, a
    // row at 50000 with pending deltas of -20000 and +5000 counts as 35000. Two such rows for one
    // customer give a balance of 70000. The status list is repeated in every query in this class,
    // so changing it in one place and not the others makes balances and open accounts disagree. If
    // every name in a group is NULL, MAX yields NULL and the fixed fallback label is shown. The
    // LEFT JOIN keeps receivables with no customers row, and their version reads as 0.
    final String _sql = "SELECT r.customerId customerId,COALESCE(MAX(r.customerName),'미지정 고객') customerName,SUM(r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0)) balance,COALESCE(MAX(c.receivablesVersion),0) receivablesVersion FROM receivables r LEFT JOIN customers c ON c.id=r.customerId WHERE r.customerId IS NOT NULL AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY r.customerId HAVING balance>0 ORDER BY customerName";
    // This table list decides when the flow re-queries. A table added to the SQL but not to this
    // list will not trigger a new emission.
    return FlowUtil.createFlow(__db, false, new String[] {"pending_receivable_effects",
        "pending_changes",
        "receivables",
        "customers"}, new Function1<SQLiteConnection, List<CustomerBalance>>() {
      @Override
      @NonNull
      public List<CustomerBalance> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          final List<CustomerBalance> _result = new ArrayList<CustomerBalance>();
          // Columns are read by position, so the order of the SELECT list must match indexes 0 to
          // 3.
          while (_stmt.step()) {
            final CustomerBalance _item;
            final String _tmpCustomerId;
            if (_stmt.isNull(0)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _stmt.getText(0);
            }
            final String _tmpCustomerName;
            if (_stmt.isNull(1)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _stmt.getText(1);
            }
            final long _tmpBalance;
            // HAVING balance>0 guarantees this column is non-NULL here.
            _tmpBalance = _stmt.getLong(2);
            final long _tmpReceivablesVersion;
            _tmpReceivablesVersion = _stmt.getLong(3);
            _item = new CustomerBalance(_tmpCustomerId,_tmpCustomerName,_tmpBalance,_tmpReceivablesVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    });
  }

  /**
   * Returns the open receivables of one customer, oldest sourceDate first and ties broken by id.
   * Each amount carries the same pending-effect adjustment and visibility rule as balances().
   */
  @Override
  public Object openAccounts(final String customerId,
      final Continuation<? super List<EffectiveReceivable>> $completion) {
    // The four correlated subqueries each filter effects by the same status set. Because they run
    // inside one statement, they all read the same state of pending_changes.
    final String _sql = "SELECT r.id,r.sourceDocumentId,r.customerId,r.customerName,r.sourceDate,\n r.netSaleAmount+COALESCE((SELECT SUM(e.netSaleDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netSaleAmount,\n r.netOpeningAmount+COALESCE((SELECT SUM(e.netOpeningDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netOpeningAmount,\n r.netReceivedAmount+COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netReceivedAmount,\n r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) receivableAmount,r.version,r.confirmedSeq\n FROM receivables r WHERE r.customerId=? AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) AND receivableAmount>0 ORDER BY r.sourceDate,r.id";
    // Runs as a read-only suspending call on a connection without wrapping it in a transaction.
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<EffectiveReceivable>>() {
      @Override
      @NonNull
      public List<EffectiveReceivable> invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // Binding NULL makes customerId=? never true in SQL, so a null id yields an empty list
          // rather than an error.
          if (customerId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, customerId);
          }
          final List<EffectiveReceivable> _result = new ArrayList<EffectiveReceivable>();
          // Values are read by position from 0 to 10, in the order of the SELECT list. Inserting
          // or reordering a column there shifts every index below.
          while (_stmt.step()) {
            final EffectiveReceivable _item;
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
            final long _tmpNetSaleAmount;
            // The adjusted amount columns are summed with COALESCE(…,0), so rows with no pending
            // effects read their stored value unchanged.
            _tmpNetSaleAmount = _stmt.getLong(5);
            final long _tmpNetOpeningAmount;
            _tmpNetOpeningAmount = _stmt.getLong(6);
            final long _tmpNetReceivedAmount;
            _tmpNetReceivedAmount = _stmt.getLong(7);
            final long _tmpReceivableAmount;
            _tmpReceivableAmount = _stmt.getLong(8);
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(9);
            final Long _tmpConfirmedSeq;
            // A NULL confirmedSeq is kept as null so that callers can tell a confirmed row from
            // one that is only local.
            if (_stmt.isNull(10)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(10);
            }
            _item = new EffectiveReceivable(_tmpId,_tmpSourceDocumentId,_tmpCustomerId,_tmpCustomerName,_tmpSourceDate,_tmpNetSaleAmount,_tmpNetOpeningAmount,_tmpNetReceivedAmount,_tmpReceivableAmount,_tmpVersion,_tmpConfirmedSeq);
            _result.add(_item);
          }
          return _result;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  /**
   * Looks up a customer by normalized name, applying the same pending-mutation visibility rule as
   * the receivable queries. The result is null when nothing matches.
   */
  @Override
  public Object customerByNormalizedName(final String normalizedName,
      final Continuation<? super CustomerEntity> $completion) {
    // LIMIT 1 has no ORDER BY, so if several visible rows share a normalized name, which one is
    // returned is not fixed.
    final String _sql = "SELECT * FROM customers WHERE normalizedName=? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, CustomerEntity>() {
      @Override
      @Nullable
      public CustomerEntity invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          // A null name binds NULL, which never equals anything in SQL, so the call returns null.
          if (normalizedName == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, normalizedName);
          }
          // SELECT * gives no fixed column order, so each index is resolved by name. A missing
          // column throws before any row is read.
          final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
          final int _columnIndexOfNormalizedName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedName");
          final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
          final int _columnIndexOfReceivablesVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivablesVersion");
          final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
          final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
          final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
          final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final int _columnIndexOfIndustryCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "industryCategory");
          final int _columnIndexOfBusinessRegistrationNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessRegistrationNumber");
          final CustomerEntity _result;
          // Only the first row is read, and an empty result maps to a null entity.
          if (_stmt.step()) {
            final String _tmpId;
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_columnIndexOfId);
            }
            final String _tmpName;
            if (_stmt.isNull(_columnIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _stmt.getText(_columnIndexOfName);
            }
            final String _tmpNormalizedName;
            if (_stmt.isNull(_columnIndexOfNormalizedName)) {
              _tmpNormalizedName = null;
            } else {
              _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName);
            }
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
            final long _tmpReceivablesVersion;
            _tmpReceivablesVersion = _stmt.getLong(_columnIndexOfReceivablesVersion);
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
            }
            final String _tmpPhone;
            if (_stmt.isNull(_columnIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _stmt.getText(_columnIndexOfPhone);
            }
            final String _tmpNote;
            if (_stmt.isNull(_columnIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _stmt.getText(_columnIndexOfNote);
            }
            final boolean _tmpArchived;
            final int _tmp;
            // archived is stored as an integer, and any nonzero value is read as true.
            _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
            _tmpArchived = _tmp != 0;
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
            }
            final String _tmpIndustryCategory;
            if (_stmt.isNull(_columnIndexOfIndustryCategory)) {
              _tmpIndustryCategory = null;
            } else {
              _tmpIndustryCategory = _stmt.getText(_columnIndexOfIndustryCategory);
            }
            final String _tmpBusinessRegistrationNumber;
            if (_stmt.isNull(_columnIndexOfBusinessRegistrationNumber)) {
              _tmpBusinessRegistrationNumber = null;
            } else {
              _tmpBusinessRegistrationNumber = _stmt.getText(_columnIndexOfBusinessRegistrationNumber);
            }
            _result = new CustomerEntity(_tmpId,_tmpName,_tmpNormalizedName,_tmpVersion,_tmpReceivablesVersion,_tmpConfirmedSeq,_tmpPhone,_tmpNote,_tmpArchived,_tmpLocalMutationId,_tmpIndustryCategory,_tmpBusinessRegistrationNumber);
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

  /**
   * Fetches a customer by id with no visibility filter, so rows from a mutation in any status are
   * returned. A null or unknown id yields null.
   */
  @Override
  public Object customerById(final String id, final Continuation<? super CustomerEntity> $completion) {
    final String _sql = "SELECT * FROM customers WHERE id=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, CustomerEntity>() {
      @Override
      @Nullable
      public CustomerEntity invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          // Indexes are looked up by name because SELECT * order follows the table definition.
          final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
          final int _columnIndexOfNormalizedName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "normalizedName");
          final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
          final int _columnIndexOfReceivablesVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivablesVersion");
          final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
          final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
          final int _columnIndexOfArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archived");
          final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final int _columnIndexOfIndustryCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "industryCategory");
          final int _columnIndexOfBusinessRegistrationNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessRegistrationNumber");
          final CustomerEntity _result;
          if (_stmt.step()) {
            final String _tmpId;
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_columnIndexOfId);
            }
            final String _tmpName;
            if (_stmt.isNull(_columnIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _stmt.getText(_columnIndexOfName);
            }
            final String _tmpNormalizedName;
            if (_stmt.isNull(_columnIndexOfNormalizedName)) {
              _tmpNormalizedName = null;
            } else {
              _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName);
            }
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
            final long _tmpReceivablesVersion;
            _tmpReceivablesVersion = _stmt.getLong(_columnIndexOfReceivablesVersion);
            final Long _tmpConfirmedSeq;
            if (_stmt.isNull(_columnIndexOfConfirmedSeq)) {
              _tmpConfirmedSeq = null;
            } else {
              _tmpConfirmedSeq = _stmt.getLong(_columnIndexOfConfirmedSeq);
            }
            final String _tmpPhone;
            if (_stmt.isNull(_columnIndexOfPhone)) {
              _tmpPhone = null;
            } else {
              _tmpPhone = _stmt.getText(_columnIndexOfPhone);
            }
            final String _tmpNote;
            if (_stmt.isNull(_columnIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _stmt.getText(_columnIndexOfNote);
            }
            final boolean _tmpArchived;
            final int _tmp;
            // Nonzero means archived, as in customerByNormalizedName.
            _tmp = (int) (_stmt.getLong(_columnIndexOfArchived));
            _tmpArchived = _tmp != 0;
            final String _tmpLocalMutationId;
            if (_stmt.isNull(_columnIndexOfLocalMutationId)) {
              _tmpLocalMutationId = null;
            } else {
              _tmpLocalMutationId = _stmt.getText(_columnIndexOfLocalMutationId);
            }
            final String _tmpIndustryCategory;
            if (_stmt.isNull(_columnIndexOfIndustryCategory)) {
              _tmpIndustryCategory = null;
            } else {
              _tmpIndustryCategory = _stmt.getText(_columnIndexOfIndustryCategory);
            }
            final String _tmpBusinessRegistrationNumber;
            if (_stmt.isNull(_columnIndexOfBusinessRegistrationNumber)) {
              _tmpBusinessRegistrationNumber = null;
            } else {
              _tmpBusinessRegistrationNumber = _stmt.getText(_columnIndexOfBusinessRegistrationNumber);
            }
            _result = new CustomerEntity(_tmpId,_tmpName,_tmpNormalizedName,_tmpVersion,_tmpReceivablesVersion,_tmpConfirmedSeq,_tmpPhone,_tmpNote,_tmpArchived,_tmpLocalMutationId,_tmpIndustryCategory,_tmpBusinessRegistrationNumber);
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

  /**
   * Fetches a document by id with no visibility filter. Kind, expense bucket and evidence type
   * pass through the shared converters.
   */
  @Override
  public Object documentById(final String id, final Continuation<? super DocumentEntity> $completion) {
    final String _sql = "SELECT * FROM documents WHERE id=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, DocumentEntity>() {
      @Override
      @Nullable
      public DocumentEntity invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (id == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, id);
          }
          // Resolved by name. A renamed or dropped column throws here before stepping.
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
          final DocumentEntity _result;
          if (_stmt.step()) {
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
            // The converter receives the raw text, which is null when the column is NULL.
            _tmpKind =__ledgerConverters.documentKind(_tmp);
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
            // Same converter pattern as kind, and the raw text may be null.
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
            // serverVersion and confirmedSeq stay nullable. NULL is kept as null, not read as 0.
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
            _result = new DocumentEntity(_tmpId,_tmpKind,_tmpBusinessDate,_tmpGrossAmount,_tmpMemo,_tmpCustomerId,_tmpCustomerName,_tmpExpenseBucket,_tmpEvidenceType,_tmpTaxCategory,_tmpPostedAt,_tmpServerVersion,_tmpConfirmedSeq,_tmpOriginalDocumentId,_tmpReason,_tmpLocalMutationId);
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

  /**
   * Returns the stored receivable for a source document with no pending-effect adjustment and no
   * visibility filter. The amounts here can therefore differ from those in openAccounts() while
   * changes are pending.
   */
  @Override
  public Object receivableByDocument(final String sourceDocumentId,
      final Continuation<? super ReceivableEntity> $completion) {
    // LIMIT 1 without ORDER BY returns an arbitrary row if several receivables share one
    // sourceDocumentId.
    final String _sql = "SELECT * FROM receivables WHERE sourceDocumentId=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, ReceivableEntity>() {
      @Override
      @Nullable
      public ReceivableEntity invoke(@NonNull final SQLiteConnection _connection) {
        final SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
          int _argIndex = 1;
          if (sourceDocumentId == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, sourceDocumentId);
          }
          // Column indexes are resolved by name since SELECT * order is not fixed in the SQL.
          final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
          final int _columnIndexOfSourceDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDocumentId");
          final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerId");
          final int _columnIndexOfCustomerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerName");
          final int _columnIndexOfSourceDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDate");
          final int _columnIndexOfNetSaleAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "netSaleAmount");
          final int _columnIndexOfNetOpeningAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "netOpeningAmount");
          final int _columnIndexOfNetReceivedAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "netReceivedAmount");
          final int _columnIndexOfReceivableAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivableAmount");
          final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
          final int _columnIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
          final int _columnIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
          final ReceivableEntity _result;
          if (_stmt.step()) {
            final String _tmpId;
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _stmt.getText(_columnIndexOfId);
            }
            final String _tmpSourceDocumentId;
            if (_stmt.isNull(_columnIndexOfSourceDocumentId)) {
              _tmpSourceDocumentId = null;
            } else {
              _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId);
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
            final String _tmpSourceDate;
            if (_stmt.isNull(_columnIndexOfSourceDate)) {
              _tmpSourceDate = null;
            } else {
              _tmpSourceDate = _stmt.getText(_columnIndexOfSourceDate);
            }
            final long _tmpNetSaleAmount;
            // These are the stored amounts, not the sums adjusted by pending effects.
            _tmpNetSaleAmount = _stmt.getLong(_columnIndexOfNetSaleAmount);
            final long _tmpNetOpeningAmount;
            _tmpNetOpeningAmount = _stmt.getLong(_columnIndexOfNetOpeningAmount);
            final long _tmpNetReceivedAmount;
            _tmpNetReceivedAmount = _stmt.getLong(_columnIndexOfNetReceivedAmount);
            final long _tmpReceivableAmount;
            _tmpReceivableAmount = _stmt.getLong(_columnIndexOfReceivableAmount);
            final long _tmpVersion;
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion);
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
            _result = new ReceivableEntity(_tmpId,_tmpSourceDocumentId,_tmpCustomerId,_tmpCustomerName,_tmpSourceDate,_tmpNetSaleAmount,_tmpNetOpeningAmount,_tmpNetReceivedAmount,_tmpReceivableAmount,_tmpVersion,_tmpConfirmedSeq,_tmpLocalMutationId);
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

}
