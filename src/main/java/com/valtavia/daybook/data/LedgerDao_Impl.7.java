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
 * Read-side ledger queries. Several of them share one visibility rule for locally written rows. A
 * row counts if the server has confirmed it (confirmedSeq set), or it never had a local mutation,
 * or its mutation is still QUEUED, PUSHING or ACKNOWLEDGED in pending_changes. Rows whose mutation
 * has any other status, or has no pending_changes row, are left out.
 */
public final class LedgerDao_Impl implements LedgerDao {
    private final RoomDatabase __db;

    /**
     * Converts the enum columns (method, kind) between stored text and PaymentMethod, PaymentKind
     * and DocumentKind.
     */
    private final LedgerConverters __ledgerConverters = new LedgerConverters();

    /**
     * Emits the open opening-receivable accounts, oldest first, and emits again whenever one of
     * the watched tables changes.
     */
    @Override
    public Flow<List<OpeningAccount>> openingAccounts() {
        // The balance is the stored receivableAmount plus the sum of receivableDelta over live
        // pending effects. For example, 50000 with live effects of -20000 and -5000 gives 25000.
        // With a single -50000 effect the balance is 0, and "balance>0" drops the account. Effects
        // whose change has left the three live statuses stop counting at once. The LEFT JOIN keeps
        // accounts with no customers row, and the name then comes only from r.customerName.
        // Ordering by sourceDate and then id keeps ties in a stable order.
        final String _sql = "SELECT r.id accountId,r.sourceDocumentId documentId,r.customerId,COALESCE(r.customerName,c.name) customerName,r.sourceDate,r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) balance,r.version,r.netOpeningAmount originalAmount FROM receivables r JOIN documents d ON d.id=r.sourceDocumentId LEFT JOIN customers c ON c.id=r.customerId WHERE d.kind='OPENING_RECEIVABLE' AND r.customerId IS NOT NULL AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) AND balance>0 ORDER BY r.sourceDate,r.id";
        // This table list decides which writes re-run the query. A table added to the SQL must
        // also be added here, or the flow will not refresh when that table changes.
        return FlowUtil.createFlow(__db, false, new String[] {"pending_receivable_effects",
            "pending_changes","receivables","documents","customers"}, new Function1<SQLiteConnection, List<OpeningAccount>>() {
          @Override
          @NonNull
          public List<OpeningAccount> invoke(@NonNull final SQLiteConnection _connection) {
            // Columns are read by position 0 to 7 in SELECT order, so reordering the SELECT list
            // means changing every index below.
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              final List<OpeningAccount> _result = new ArrayList<OpeningAccount>();
              while (_stmt.step()) {
                final OpeningAccount _item;
                final String _tmpAccountId;
                if (_stmt.isNull(0)) {
                  _tmpAccountId = null;
                } else {
                  _tmpAccountId = _stmt.getText(0);
                }
                final String _tmpDocumentId;
                if (_stmt.isNull(1)) {
                  _tmpDocumentId = null;
                } else {
                  _tmpDocumentId = _stmt.getText(1);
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
                // balance, version and originalAmount are read as primitives, so a NULL in version
                // or netOpeningAmount reads as 0. Balance cannot be NULL here because of the
                // COALESCE and the balance>0 filter.
                final long _tmpBalance;
                _tmpBalance = _stmt.getLong(5);
                final long _tmpVersion;
                _tmpVersion = _stmt.getLong(6);
                final long _tmpOriginalAmount;
                _tmpOriginalAmount = _stmt.getLong(7);
                _item = new OpeningAccount(_tmpAccountId,_tmpDocumentId,_tmpCustomerId,_tmpCustomerName,_tmpSourceDate,_tmpBalance,_tmpVersion,_tmpOriginalAmount);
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
     * Lists confirmed collection groups that can still be reversed, newest business date first.
     * One row stands for one collectionGroupId on one businessDate. A group whose payments span
     * two dates therefore yields two rows.
     */
    @Override
    public Flow<List<CollectionRecord>> reversibleCollections() {
        // NOT EXISTS is checked per payment, so a live reversal removes only the payment it points
        // at. A group with some payments reversed still appears, with the sum of the rest. MAX
        // picks one value per group. If the group's payments point at different customers, the
        // greatest customerId and name are shown. A reversal counts as live under the same
        // visibility rule as elsewhere. Rows that share a businessDate come back in no fixed
        // order.
        final String _sql = "SELECT p.collectionGroupId,MAX(r.customerId) customerId,MAX(COALESCE(r.customerName,c.name)) customerName,p.businessDate,SUM(p.amount) amount,MAX(c.receivablesVersion) receivablesVersion FROM payments p JOIN receivables r ON r.id=p.receivableAccountId LEFT JOIN customers c ON c.id=r.customerId WHERE p.kind='RECEIVABLE_COLLECTION' AND p.collectionGroupId IS NOT NULL AND p.confirmedSeq IS NOT NULL AND NOT EXISTS(SELECT 1 FROM payments x WHERE x.kind='COLLECTION_REVERSAL' AND x.sourcePaymentEventId=p.id AND (x.confirmedSeq IS NOT NULL OR x.localMutationId IS NULL OR x.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) GROUP BY p.collectionGroupId,p.businessDate ORDER BY p.businessDate DESC";
        return FlowUtil.createFlow(__db, false, new String[] {"payments",
            "receivables","customers","pending_changes"}, new Function1<SQLiteConnection, List<CollectionRecord>>() {
          @Override
          @NonNull
          public List<CollectionRecord> invoke(@NonNull final SQLiteConnection _connection) {
            // Positional reads: index 0 to 5 follow the SELECT list.
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              final List<CollectionRecord> _result = new ArrayList<CollectionRecord>();
              while (_stmt.step()) {
                final CollectionRecord _item;
                final String _tmpCollectionGroupId;
                if (_stmt.isNull(0)) {
                  _tmpCollectionGroupId = null;
                } else {
                  _tmpCollectionGroupId = _stmt.getText(0);
                }
                final String _tmpCustomerId;
                if (_stmt.isNull(1)) {
                  _tmpCustomerId = null;
                } else {
                  _tmpCustomerId = _stmt.getText(1);
                }
                final String _tmpCustomerName;
                if (_stmt.isNull(2)) {
                  _tmpCustomerName = null;
                } else {
                  _tmpCustomerName = _stmt.getText(2);
                }
                final String _tmpBusinessDate;
                if (_stmt.isNull(3)) {
                  _tmpBusinessDate = null;
                } else {
                  _tmpBusinessDate = _stmt.getText(3);
                }
                final long _tmpAmount;
                _tmpAmount = _stmt.getLong(4);
                // With no matching customers row, MAX(c.receivablesVersion) is NULL and reads here
                // as 0.
                final long _tmpReceivablesVersion;
                _tmpReceivablesVersion = _stmt.getLong(5);
                _item = new CollectionRecord(_tmpCollectionGroupId,_tmpCustomerId,_tmpCustomerName,_tmpBusinessDate,_tmpAmount,_tmpReceivablesVersion);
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
     * Returns every RECEIVABLE_COLLECTION payment in one collection group, ordered by id. A null
     * id binds NULL, and "collectionGroupId=NULL" matches no row, so the list is empty.
     */
    @Override
    public Object collectionPayments(final String id, final Continuation<? super List<PaymentEntity>> $completion) {
        final String _sql = "SELECT * FROM payments WHERE collectionGroupId=? AND kind='RECEIVABLE_COLLECTION' ORDER BY id";
        // Runs as a read-only call outside a transaction.
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<PaymentEntity>>() {
          @Override
          @NonNull
          public List<PaymentEntity> invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              if (id == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, id);
              }
              // SELECT * is resolved by column name, so reordering the table's columns is
              // harmless. Renaming or dropping one of these columns makes the lookup throw before
              // any row is read.
              final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
              final int _cursorIndexOfAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount");
              final int _cursorIndexOfMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "method");
              final int _cursorIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
              final int _cursorIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
              final int _cursorIndexOfCollectionGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionGroupId");
              final int _cursorIndexOfReceivableAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivableAccountId");
              final int _cursorIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
              final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
              final int _cursorIndexOfSourcePaymentEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourcePaymentEventId");
              final int _cursorIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
              final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
              final List<PaymentEntity> _result = new ArrayList<PaymentEntity>();
              while (_stmt.step()) {
                final PaymentEntity _item;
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
                final long _tmpAmount;
                _tmpAmount = _stmt.getLong(_cursorIndexOfAmount);
                final PaymentMethod _tmpMethod;
                final String _tmp;
                if (_stmt.isNull(_cursorIndexOfMethod)) {
                  _tmp = null;
                } else {
                  _tmp = _stmt.getText(_cursorIndexOfMethod);
                }
                _tmpMethod = __ledgerConverters.paymentMethod(_tmp);
                final PaymentKind _tmpKind;
                final String _tmp_1;
                if (_stmt.isNull(_cursorIndexOfKind)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _stmt.getText(_cursorIndexOfKind);
                }
                _tmpKind = __ledgerConverters.paymentKind(_tmp_1);
                final String _tmpBusinessDate;
                if (_stmt.isNull(_cursorIndexOfBusinessDate)) {
                  _tmpBusinessDate = null;
                } else {
                  _tmpBusinessDate = _stmt.getText(_cursorIndexOfBusinessDate);
                }
                final String _tmpCollectionGroupId;
                if (_stmt.isNull(_cursorIndexOfCollectionGroupId)) {
                  _tmpCollectionGroupId = null;
                } else {
                  _tmpCollectionGroupId = _stmt.getText(_cursorIndexOfCollectionGroupId);
                }
                final String _tmpReceivableAccountId;
                if (_stmt.isNull(_cursorIndexOfReceivableAccountId)) {
                  _tmpReceivableAccountId = null;
                } else {
                  _tmpReceivableAccountId = _stmt.getText(_cursorIndexOfReceivableAccountId);
                }
                // serverVersion and confirmedSeq stay boxed so that NULL (not yet confirmed)
                // remains distinct from 0.
                final Long _tmpServerVersion;
                if (_stmt.isNull(_cursorIndexOfServerVersion)) {
                  _tmpServerVersion = null;
                } else {
                  _tmpServerVersion = _stmt.getLong(_cursorIndexOfServerVersion);
                }
                final Long _tmpConfirmedSeq;
                if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
                  _tmpConfirmedSeq = null;
                } else {
                  _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
                }
                final String _tmpSourcePaymentEventId;
                if (_stmt.isNull(_cursorIndexOfSourcePaymentEventId)) {
                  _tmpSourcePaymentEventId = null;
                } else {
                  _tmpSourcePaymentEventId = _stmt.getText(_cursorIndexOfSourcePaymentEventId);
                }
                final String _tmpReason;
                if (_stmt.isNull(_cursorIndexOfReason)) {
                  _tmpReason = null;
                } else {
                  _tmpReason = _stmt.getText(_cursorIndexOfReason);
                }
                final String _tmpLocalMutationId;
                if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
                  _tmpLocalMutationId = null;
                } else {
                  _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
                }
                _item = new PaymentEntity(_tmpId,_tmpDocumentId,_tmpAmount,_tmpMethod,_tmpKind,_tmpBusinessDate,_tmpCollectionGroupId,_tmpReceivableAccountId,_tmpServerVersion,_tmpConfirmedSeq,_tmpSourcePaymentEventId,_tmpReason,_tmpLocalMutationId);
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
     * Returns the EXPENSE_PAYMENT row of a document, or null when there is none. There is no ORDER
     * BY, so if a document has more than one, which one comes back is not fixed.
     */
    @Override
    public Object expensePayment(final String documentId,
        final Continuation<? super PaymentEntity> $completion) {
        final String _sql = "SELECT * FROM payments WHERE documentId=? AND kind='EXPENSE_PAYMENT' LIMIT 1";
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, PaymentEntity>() {
          @Override
          @Nullable
          public PaymentEntity invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              if (documentId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, documentId);
              }
              final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
              final int _cursorIndexOfAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount");
              final int _cursorIndexOfMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "method");
              final int _cursorIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
              final int _cursorIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
              final int _cursorIndexOfCollectionGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionGroupId");
              final int _cursorIndexOfReceivableAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivableAccountId");
              final int _cursorIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
              final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
              final int _cursorIndexOfSourcePaymentEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourcePaymentEventId");
              final int _cursorIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
              final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
              final PaymentEntity _result;
              // Only the first row is read. With no row the result is null.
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
                final long _tmpAmount;
                _tmpAmount = _stmt.getLong(_cursorIndexOfAmount);
                final PaymentMethod _tmpMethod;
                final String _tmp;
                if (_stmt.isNull(_cursorIndexOfMethod)) {
                  _tmp = null;
                } else {
                  _tmp = _stmt.getText(_cursorIndexOfMethod);
                }
                _tmpMethod = __ledgerConverters.paymentMethod(_tmp);
                final PaymentKind _tmpKind;
                final String _tmp_1;
                if (_stmt.isNull(_cursorIndexOfKind)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _stmt.getText(_cursorIndexOfKind);
                }
                _tmpKind = __ledgerConverters.paymentKind(_tmp_1);
                final String _tmpBusinessDate;
                if (_stmt.isNull(_cursorIndexOfBusinessDate)) {
                  _tmpBusinessDate = null;
                } else {
                  _tmpBusinessDate = _stmt.getText(_cursorIndexOfBusinessDate);
                }
                final String _tmpCollectionGroupId;
                if (_stmt.isNull(_cursorIndexOfCollectionGroupId)) {
                  _tmpCollectionGroupId = null;
                } else {
                  _tmpCollectionGroupId = _stmt.getText(_cursorIndexOfCollectionGroupId);
                }
                final String _tmpReceivableAccountId;
                if (_stmt.isNull(_cursorIndexOfReceivableAccountId)) {
                  _tmpReceivableAccountId = null;
                } else {
                  _tmpReceivableAccountId = _stmt.getText(_cursorIndexOfReceivableAccountId);
                }
                final Long _tmpServerVersion;
                if (_stmt.isNull(_cursorIndexOfServerVersion)) {
                  _tmpServerVersion = null;
                } else {
                  _tmpServerVersion = _stmt.getLong(_cursorIndexOfServerVersion);
                }
                final Long _tmpConfirmedSeq;
                if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
                  _tmpConfirmedSeq = null;
                } else {
                  _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
                }
                final String _tmpSourcePaymentEventId;
                if (_stmt.isNull(_cursorIndexOfSourcePaymentEventId)) {
                  _tmpSourcePaymentEventId = null;
                } else {
                  _tmpSourcePaymentEventId = _stmt.getText(_cursorIndexOfSourcePaymentEventId);
                }
                final String _tmpReason;
                if (_stmt.isNull(_cursorIndexOfReason)) {
                  _tmpReason = null;
                } else {
                  _tmpReason = _stmt.getText(_cursorIndexOfReason);
                }
                final String _tmpLocalMutationId;
                if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
                  _tmpLocalMutationId = null;
                } else {
                  _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
                }
                _result = new PaymentEntity(_tmpId,_tmpDocumentId,_tmpAmount,_tmpMethod,_tmpKind,_tmpBusinessDate,_tmpCollectionGroupId,_tmpReceivableAccountId,_tmpServerVersion,_tmpConfirmedSeq,_tmpSourcePaymentEventId,_tmpReason,_tmpLocalMutationId);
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
     * Returns the confirmed SALE_RECEIPT and RECEIVABLE_COLLECTION payments of one receivable
     * account. They are ordered by confirmedSeq, with id breaking ties. Unconfirmed local payments
     * are never included, whatever their mutation status.
     */
    @Override
    public Object receiptSources(final String accountId,
        final Continuation<? super List<PaymentEntity>> $completion) {
        final String _sql = "SELECT * FROM payments WHERE receivableAccountId=? AND kind IN ('SALE_RECEIPT','RECEIVABLE_COLLECTION') AND confirmedSeq IS NOT NULL ORDER BY confirmedSeq,id";
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, List<PaymentEntity>>() {
          @Override
          @NonNull
          public List<PaymentEntity> invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              // A null accountId binds NULL and matches nothing, giving an empty list.
              if (accountId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, accountId);
              }
              final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              final int _cursorIndexOfDocumentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "documentId");
              final int _cursorIndexOfAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount");
              final int _cursorIndexOfMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "method");
              final int _cursorIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
              final int _cursorIndexOfBusinessDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "businessDate");
              final int _cursorIndexOfCollectionGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collectionGroupId");
              final int _cursorIndexOfReceivableAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receivableAccountId");
              final int _cursorIndexOfServerVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverVersion");
              final int _cursorIndexOfConfirmedSeq = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmedSeq");
              final int _cursorIndexOfSourcePaymentEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourcePaymentEventId");
              final int _cursorIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
              final int _cursorIndexOfLocalMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localMutationId");
              final List<PaymentEntity> _result = new ArrayList<PaymentEntity>();
              while (_stmt.step()) {
                final PaymentEntity _item;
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
                final long _tmpAmount;
                _tmpAmount = _stmt.getLong(_cursorIndexOfAmount);
                final PaymentMethod _tmpMethod;
                final String _tmp;
                if (_stmt.isNull(_cursorIndexOfMethod)) {
                  _tmp = null;
                } else {
                  _tmp = _stmt.getText(_cursorIndexOfMethod);
                }
                _tmpMethod = __ledgerConverters.paymentMethod(_tmp);
                final PaymentKind _tmpKind;
                final String _tmp_1;
                if (_stmt.isNull(_cursorIndexOfKind)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _stmt.getText(_cursorIndexOfKind);
                }
                _tmpKind = __ledgerConverters.paymentKind(_tmp_1);
                final String _tmpBusinessDate;
                if (_stmt.isNull(_cursorIndexOfBusinessDate)) {
                  _tmpBusinessDate = null;
                } else {
                  _tmpBusinessDate = _stmt.getText(_cursorIndexOfBusinessDate);
                }
                final String _tmpCollectionGroupId;
                if (_stmt.isNull(_cursorIndexOfCollectionGroupId)) {
                  _tmpCollectionGroupId = null;
                } else {
                  _tmpCollectionGroupId = _stmt.getText(_cursorIndexOfCollectionGroupId);
                }
                final String _tmpReceivableAccountId;
                if (_stmt.isNull(_cursorIndexOfReceivableAccountId)) {
                  _tmpReceivableAccountId = null;
                } else {
                  _tmpReceivableAccountId = _stmt.getText(_cursorIndexOfReceivableAccountId);
                }
                final Long _tmpServerVersion;
                if (_stmt.isNull(_cursorIndexOfServerVersion)) {
                  _tmpServerVersion = null;
                } else {
                  _tmpServerVersion = _stmt.getLong(_cursorIndexOfServerVersion);
                }
                final Long _tmpConfirmedSeq;
                if (_stmt.isNull(_cursorIndexOfConfirmedSeq)) {
                  _tmpConfirmedSeq = null;
                } else {
                  _tmpConfirmedSeq = _stmt.getLong(_cursorIndexOfConfirmedSeq);
                }
                final String _tmpSourcePaymentEventId;
                if (_stmt.isNull(_cursorIndexOfSourcePaymentEventId)) {
                  _tmpSourcePaymentEventId = null;
                } else {
                  _tmpSourcePaymentEventId = _stmt.getText(_cursorIndexOfSourcePaymentEventId);
                }
                final String _tmpReason;
                if (_stmt.isNull(_cursorIndexOfReason)) {
                  _tmpReason = null;
                } else {
                  _tmpReason = _stmt.getText(_cursorIndexOfReason);
                }
                final String _tmpLocalMutationId;
                if (_stmt.isNull(_cursorIndexOfLocalMutationId)) {
                  _tmpLocalMutationId = null;
                } else {
                  _tmpLocalMutationId = _stmt.getText(_cursorIndexOfLocalMutationId);
                }
                _item = new PaymentEntity(_tmpId,_tmpDocumentId,_tmpAmount,_tmpMethod,_tmpKind,_tmpBusinessDate,_tmpCollectionGroupId,_tmpReceivableAccountId,_tmpServerVersion,_tmpConfirmedSeq,_tmpSourcePaymentEventId,_tmpReason,_tmpLocalMutationId);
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
     * Sums the live SALE_REFUND and COLLECTION_REVERSAL amounts that point at one source payment.
     * For example, a confirmed refund of 3000 plus a queued reversal of 2000 gives 5000. A
     * reversal whose mutation is in another status adds nothing.
     */
    @Override
    public Object returnedAmount(final String paymentId,
        final Continuation<? super Long> $completion) {
        // An aggregate with no GROUP BY always yields exactly one row, and COALESCE turns an empty
        // SUM into 0. Callers therefore get 0, not null, when nothing matches, including for a
        // null paymentId.
        final String _sql = "SELECT COALESCE(SUM(amount),0) FROM payments WHERE sourcePaymentEventId=? AND kind IN ('SALE_REFUND','COLLECTION_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))";
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, Long>() {
          @Override
          @Nullable
          public Long invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              if (paymentId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, paymentId);
              }
              final Long _result;
              if (_stmt.step()) {
                final Long _tmp;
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
          }
        }, $completion);
    }

    /**
     * Sums the live grossAmount of documents of the given kind that name originalDocumentId as
     * their original. Visibility follows the same rule as returnedAmount, and with no match the
     * result is 0.
     */
    @Override
    public Object reversalTotal(final String originalDocumentId, final DocumentKind kind,
        final Continuation<? super Long> $completion) {
        final String _sql = "SELECT COALESCE(SUM(grossAmount),0) FROM documents WHERE originalDocumentId=? AND kind=? AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))";
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, Long>() {
          @Override
          @Nullable
          public Long invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              if (originalDocumentId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, originalDocumentId);
              }
              _argIndex = 2;
              // The kind is bound as the converter's text form, so it must match how
              // documents.kind is stored. If the converter yields null, NULL is bound, nothing
              // matches and the total is 0.
              final String _tmp = __ledgerConverters.documentKind(kind);
              if (_tmp == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, _tmp);
              }
              final Long _result;
              if (_stmt.step()) {
                final Long _tmp_1;
                if (_stmt.isNull(0)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _stmt.getLong(0);
                }
                _result = _tmp_1;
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
     * Counts live pending receivable effects on one account, using the same join and statuses that
     * openingAccounts uses to adjust its balance. A non-zero count means the stored
     * receivableAmount alone is not the balance shown.
     */
    @Override
    public Object activeEffects(final String accountId, final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=? AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')";
        return DBUtil.performSuspending(__db, true, false, new Function1<SQLiteConnection, Integer>() {
          @Override
          @Nullable
          public Integer invoke(@NonNull final SQLiteConnection _connection) {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              if (accountId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, accountId);
              }
              final Integer _result;
              // COUNT(*) always returns one non-NULL row, so the NULL and no-row branches only
              // keep the shape of the other readers.
              if (_stmt.step()) {
                final Integer _tmp;
                if (_stmt.isNull(0)) {
                  _tmp = null;
                } else {
                  final long _tmp_1;
                  _tmp_1 = _stmt.getLong(0);
                  // The count is narrowed from long to int. A count beyond the int range would
                  // wrap.
                  _tmp = (int) (_tmp_1);
                }
                _result = _tmp;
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
