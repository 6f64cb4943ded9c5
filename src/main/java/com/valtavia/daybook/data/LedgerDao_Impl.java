package com.valtavia.daybook.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

// Room implementation of LedgerDao. The constructor builds the insert adapters
// that write each entity type to its table, with the conflict strategy used by
// each query.
@SuppressWarnings({"unchecked", "deprecation"})
public final class LedgerDao_Impl implements LedgerDao {
  // Database handed in by Room; every query and write below runs through it.
  private final RoomDatabase __db;

  // One converter instance shared by every adapter below. Each enum-like field goes through it to
  // text before binding. Whenever the converter returns null, the column gets SQL NULL, whatever
  // the entity held.
  private final LedgerConverters __ledgerConverters = new LedgerConverters();

  // The adapters without a suffix insert with OR ABORT. If a row clashes with an existing key or
  // unique constraint, the statement fails and the existing row stays as it was. The _1 adapters
  // for the same entity types use OR REPLACE instead, so the caller picks between failing on a
  // duplicate and overwriting it.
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

  // Same table and column list as __insertAdapterOfDocumentEntity, but with OR REPLACE. SQLite
  // deletes the clashing row and then inserts the new one. The stored row becomes exactly the
  // bound values, and nothing from the old row is kept.
  private final EntityInsertAdapter<DocumentEntity> __insertAdapterOfDocumentEntity_1;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity_1;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity_1;

  private final EntityInsertAdapter<ReceivableEntity> __insertAdapterOfReceivableEntity_1;

  private final EntityInsertAdapter<DocumentLineEntity> __insertAdapterOfDocumentLineEntity_1;

  private final EntityInsertAdapter<DocumentEvidenceEntity> __insertAdapterOfDocumentEvidenceEntity_1;

  private final EntityInsertAdapter<EvidenceReviewEventEntity> __insertAdapterOfEvidenceReviewEventEntity_1;

  // local_attachments has only an OR REPLACE adapter, so writing an attachment with an existing
  // key always overwrites it.
  private final EntityInsertAdapter<LocalAttachmentEntity> __insertAdapterOfLocalAttachmentEntity;

  // recurring_template_create_operations is written with OR IGNORE. A clashing row is silently
  // skipped and the row written first stays. A later call with the same key but a different
  // payload never changes what is stored.
  private final EntityInsertAdapter<RecurringTemplateCreateOperationEntity> __insertAdapterOfRecurringTemplateCreateOperationEntity;

  // assistant_action_executions has only an OR ABORT adapter, so an execution row already recorded
  // can't be overwritten through this class. A second insert with the same key fails instead.
  private final EntityInsertAdapter<AssistantActionExecutionEntity> __insertAdapterOfAssistantActionExecutionEntity;

  // sync_state and confirmed_origins have only OR REPLACE adapters, so each write replaces any
  // clashing row whole.
  private final EntityInsertAdapter<SyncStateEntity> __insertAdapterOfSyncStateEntity;

  private final EntityInsertAdapter<ConfirmedOriginEntity> __insertAdapterOfConfirmedOriginEntity;

  // Builds every insert adapter once. Each adapter's SQL text and bind order are fixed for the
  // life of this object.
  public LedgerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDocumentEntity = new EntityInsertAdapter<DocumentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here sets the placeholder numbers. id is 1 and localMutationId is 16,
        // and every bind index below must use the same order. The OR REPLACE twin at
        // __insertAdapterOfDocumentEntity_1 repeats this list, so a column change has to be made
        // in both.
        return "INSERT OR ABORT INTO `documents` (`id`,`kind`,`businessDate`,`grossAmount`,`memo`,`customerId`,`customerName`,`expenseBucket`,`evidenceType`,`taxCategory`,`postedAt`,`serverVersion`,`confirmedSeq`,`originalDocumentId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity into the statement from createQuery. Index n is the nth column named
      // there, so reordering either side shifts every value into the wrong column.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEntity entity) {
        // A null reference field becomes SQL NULL. Whether the insert then fails depends on the
        // column's NOT NULL rule in the schema, not on this code.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // The converted text, not the raw field, decides NULL. A null kind and a kind the
        // converter maps to null both store NULL.
        final String _tmp = __ledgerConverters.documentKind(entity.getKind());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBusinessDate());
        }
        // grossAmount is bound without a null check, so this adapter never writes NULL to that
        // column.
        statement.bindLong(4, entity.getGrossAmount());
        if (entity.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMemo());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCustomerName());
        }
        final String _tmp_1 = __ledgerConverters.bucket(entity.getExpenseBucket());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_1);
        }
        final String _tmp_2 = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        if (entity.getTaxCategory() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxCategory());
        }
        // postedAt is always bound as a number, never NULL.
        statement.bindLong(11, entity.getPostedAt());
        // A null serverVersion stays NULL instead of becoming 0, so "no version" and version 0 are
        // stored differently. confirmedSeq below follows the same rule.
        if (entity.getServerVersion() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getConfirmedSeq());
        }
        if (entity.getOriginalDocumentId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getOriginalDocumentId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLocalMutationId());
        }
      }
    };
    // customers has 12 columns. archived sits at index 9, between note and localMutationId, so
    // binds after it must keep that offset.
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here defines the bind indices in the method below. The OR REPLACE twin at
        // __insertAdapterOfCustomerEntity_1 repeats the list, so both must change together.
        return "INSERT OR ABORT INTO `customers` (`id`,`name`,`normalizedName`,`version`,`receivablesVersion`,`confirmedSeq`,`phone`,`note`,`archived`,`localMutationId`,`industryCategory`,`businessRegistrationNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNormalizedName());
        }
        // version and receivablesVersion are always bound as numbers and never stored as NULL.
        // confirmedSeq, at index 6, can be NULL.
        statement.bindLong(4, entity.getVersion());
        statement.bindLong(5, entity.getReceivablesVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getConfirmedSeq());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getNote());
        }
        // SQLite has no boolean type, so archived is stored as 1 for true and 0 for false. It is
        // never NULL.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLocalMutationId());
        }
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBusinessRegistrationNumber());
        }
      }
    };
    // payments has 13 columns. method and kind go through converters, and everything else binds
    // directly or as NULL.
    this.__insertAdapterOfPaymentEntity = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfPaymentEntity_1.
        return "INSERT OR ABORT INTO `payments` (`id`,`documentId`,`amount`,`method`,`kind`,`businessDate`,`collectionGroupId`,`receivableAccountId`,`serverVersion`,`confirmedSeq`,`sourcePaymentEventId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // amount is bound without a null check, so a payment row always has a numeric amount.
        statement.bindLong(3, entity.getAmount());
        // method and kind each use their own converter. A null result from either stores NULL, not
        // an empty string.
        final String _tmp = __ledgerConverters.paymentMethod(entity.getMethod());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        final String _tmp_1 = __ledgerConverters.paymentKind(entity.getKind());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_1);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getBusinessDate());
        }
        if (entity.getCollectionGroupId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCollectionGroupId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReceivableAccountId());
        }
        // serverVersion and confirmedSeq are nullable numbers. Null is kept as NULL, which is
        // different from 0.
        if (entity.getServerVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getConfirmedSeq());
        }
        if (entity.getSourcePaymentEventId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSourcePaymentEventId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // receivables has 12 columns. Positions 6 to 10 hold the four amounts and version, all bound
    // directly.
    this.__insertAdapterOfReceivableEntity = new EntityInsertAdapter<ReceivableEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfReceivableEntity_1.
        return "INSERT OR ABORT INTO `receivables` (`id`,`sourceDocumentId`,`customerId`,`customerName`,`sourceDate`,`netSaleAmount`,`netOpeningAmount`,`netReceivedAmount`,`receivableAmount`,`version`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReceivableEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSourceDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSourceDocumentId());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCustomerName());
        }
        if (entity.getSourceDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSourceDate());
        }
        // These four amounts and version are bound without null checks, so none of them is ever
        // NULL in rows written here. bindLong keeps the sign, so negative amounts are stored as
        // given.
        statement.bindLong(6, entity.getNetSaleAmount());
        statement.bindLong(7, entity.getNetOpeningAmount());
        statement.bindLong(8, entity.getNetReceivedAmount());
        statement.bindLong(9, entity.getReceivableAmount());
        statement.bindLong(10, entity.getVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // document_lines has 13 columns. lineNo, grossAmount and the tax category come first, followed
    // by three nullable amounts.
    this.__insertAdapterOfDocumentLineEntity = new EntityInsertAdapter<DocumentLineEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfDocumentLineEntity_1.
        return "INSERT OR ABORT INTO `document_lines` (`id`,`documentId`,`lineNo`,`label`,`grossAmount`,`taxCategory`,`supplyAmount`,`vatAmount`,`exemptAmount`,`taxRuleVersion`,`originalLineId`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentLineEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // lineNo is always bound as a number. This adapter never stores a NULL line number.
        statement.bindLong(3, entity.getLineNo());
        if (entity.getLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLabel());
        }
        statement.bindLong(5, entity.getGrossAmount());
        // The line's tax category goes through the tax converter. In the documents adapter, the
        // document's taxCategory is bound as plain text, so the two columns can hold differently
        // shaped values.
        final String _tmp = __ledgerConverters.tax(entity.getTaxCategory());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        // supplyAmount, vatAmount and exemptAmount are nullable. A missing amount is stored as
        // NULL, not 0, so "not computed" stays distinct from zero.
        if (entity.getSupplyAmount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSupplyAmount());
        }
        if (entity.getVatAmount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVatAmount());
        }
        if (entity.getExemptAmount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getExemptAmount());
        }
        if (entity.getTaxRuleVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxRuleVersion());
        }
        if (entity.getOriginalLineId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getOriginalLineId());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // document_evidence has 12 columns. Four of them are converter outputs: evidenceType,
    // reviewStatus, reviewMethod and deductibility.
    this.__insertAdapterOfDocumentEvidenceEntity = new EntityInsertAdapter<DocumentEvidenceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfDocumentEvidenceEntity_1.
        return "INSERT OR ABORT INTO `document_evidence` (`id`,`documentId`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEvidenceEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // The same evidence converter as documents.evidenceType. Changing its text mapping changes
        // what both tables store.
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAttachmentId());
        }
        // Each of the three converters below is checked on its own. Any combination of NULLs can
        // be stored.
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // evidence_review_events has the document_evidence columns plus revision at index 3. Every
    // later index is one higher than in the document_evidence adapter, for example reviewStatus is
    // 7 here and 6 there. Code copied between the two must shift the indices.
    this.__insertAdapterOfEvidenceReviewEventEntity = new EntityInsertAdapter<EvidenceReviewEventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below and the OR REPLACE twin at
        // __insertAdapterOfEvidenceReviewEventEntity_1.
        return "INSERT OR ABORT INTO `evidence_review_events` (`id`,`documentId`,`revision`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EvidenceReviewEventEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        // revision is bound without a null check, so every review event row carries a numeric
        // revision.
        statement.bindLong(3, entity.getRevision());
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // outbox is keyed by its first column, mutationId. This adapter uses OR ABORT, so writing an
    // outbox entry whose key already exists fails and leaves the queued entry unchanged.
    this.__insertAdapterOfOutboxEntity = new EntityInsertAdapter<OutboxEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 12 columns. Column order matches the bind indices below.
        return "INSERT OR ABORT INTO `outbox` (`mutationId`,`schemaVersion`,`operation`,`payloadJson`,`expectedVersionsJson`,`dependsOn`,`originalWriterEpoch`,`originalDatasetEpoch`,`createdAt`,`status`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final OutboxEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        // schemaVersion is always bound as a number and never NULL.
        statement.bindLong(2, entity.getSchemaVersion());
        if (entity.getOperation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getOperation());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayloadJson());
        }
        if (entity.getExpectedVersionsJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getExpectedVersionsJson());
        }
        if (entity.getDependsOn() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDependsOn());
        }
        // originalWriterEpoch is numeric and always bound. originalDatasetEpoch, at index 8, is
        // text and may be NULL, so the two epochs have different types and null rules.
        statement.bindLong(7, entity.getOriginalWriterEpoch());
        if (entity.getOriginalDatasetEpoch() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getOriginalDatasetEpoch());
        }
        // createdAt is always bound. status is converted through the outbox converter, and a null
        // result stores NULL.
        statement.bindLong(9, entity.getCreatedAt());
        final String _tmp = __ledgerConverters.outbox(entity.getStatus());
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp);
        }
        // attempts is always bound, so a new entry stores whatever count the entity holds rather
        // than a database default.
        statement.bindLong(11, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLastError());
        }
      }
    };
    // pending_changes uses OR ABORT, so writing a pending change that clashes with an existing row
    // fails instead of replacing it.
    this.__insertAdapterOfPendingChangeEntity = new EntityInsertAdapter<PendingChangeEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. The order matches the bind indices below.
        return "INSERT OR ABORT INTO `pending_changes` (`mutationId`,`operation`,`entityIdsJson`,`status`,`reason`,`recommendedAction`,`responseJson`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingChangeEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOperation());
        }
        if (entity.getEntityIdsJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getEntityIdsJson());
        }
        // status uses the pending converter, which is separate from the outbox converter used for
        // outbox.status.
        final String _tmp = __ledgerConverters.pending(entity.getStatus());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReason() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReason());
        }
        if (entity.getRecommendedAction() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRecommendedAction());
        }
        if (entity.getResponseJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getResponseJson());
        }
        // createdAt and updatedAt are always bound as numbers and never NULL.
        statement.bindLong(8, entity.getCreatedAt());
        statement.bindLong(9, entity.getUpdatedAt());
      }
    };
    // pending_receivable_effects uses OR ABORT. Writing an effect that clashes with an existing
    // row fails instead of overwriting the stored deltas.
    this.__insertAdapterOfPendingReceivableEffectEntity = new EntityInsertAdapter<PendingReceivableEffectEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Six columns. The four deltas take indices 3 to 6.
        return "INSERT OR ABORT INTO `pending_receivable_effects` (`mutationId`,`receivableAccountId`,`receivableDelta`,`netSaleDelta`,`netOpeningDelta`,`netReceivedDelta`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingReceivableEffectEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getReceivableAccountId());
        }
        // All four deltas are bound without null checks. bindLong keeps the sign, so negative
        // deltas are stored as given.
        statement.bindLong(3, entity.getReceivableDelta());
        statement.bindLong(4, entity.getNetSaleDelta());
        statement.bindLong(5, entity.getNetOpeningDelta());
        statement.bindLong(6, entity.getNetReceivedDelta());
      }
    };
    // pending_customer_edits uses OR REPLACE. A new edit that clashes with a stored one replaces
    // it whole, so no field from the earlier edit is merged in.
    this.__insertAdapterOfPendingCustomerEditEntity = new EntityInsertAdapter<PendingCustomerEditEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 11 columns. The two *Set flags come last, at 10 and 11.
        return "INSERT OR REPLACE INTO `pending_customer_edits` (`customerId`,`mutationId`,`name`,`normalizedName`,`phone`,`note`,`archived`,`industryCategory`,`businessRegistrationNumber`,`industryCategorySet`,`businessRegistrationNumberSet`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingCustomerEditEntity entity) {
        if (entity.getCustomerId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCustomerId());
        }
        if (entity.getMutationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMutationId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getNormalizedName());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getNote());
        }
        // archived is stored as 1 or 0, never NULL.
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getBusinessRegistrationNumber());
        }
        // Both *Set flags are written as 1 or 0 regardless of their values. A NULL
        // industryCategory or businessRegistrationNumber is stored the same way whether or not its
        // flag is set, so only the flag tells those rows apart. Example: a NULL at index 8 with 1
        // at index 10 differs from a NULL at index 8 with 0 at index 10.
        final int _tmp_1 = entity.getIndustryCategorySet() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getBusinessRegistrationNumberSet() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentEntity. The bind code is the same, so
    // both must change together.
    this.__insertAdapterOfDocumentEntity_1 = new EntityInsertAdapter<DocumentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 16 columns in the same order as the OR ABORT documents query.
        return "INSERT OR REPLACE INTO `documents` (`id`,`kind`,`businessDate`,`grossAmount`,`memo`,`customerId`,`customerName`,`expenseBucket`,`evidenceType`,`taxCategory`,`postedAt`,`serverVersion`,`confirmedSeq`,`originalDocumentId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        final String _tmp = __ledgerConverters.documentKind(entity.getKind());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBusinessDate());
        }
        statement.bindLong(4, entity.getGrossAmount());
        if (entity.getMemo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMemo());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCustomerName());
        }
        final String _tmp_1 = __ledgerConverters.bucket(entity.getExpenseBucket());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_1);
        }
        final String _tmp_2 = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        if (entity.getTaxCategory() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxCategory());
        }
        statement.bindLong(11, entity.getPostedAt());
        if (entity.getServerVersion() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getConfirmedSeq());
        }
        if (entity.getOriginalDocumentId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getOriginalDocumentId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfCustomerEntity. Replacing a customer overwrites
    // version and receivablesVersion with the bound values.
    this.__insertAdapterOfCustomerEntity_1 = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT customers query.
        return "INSERT OR REPLACE INTO `customers` (`id`,`name`,`normalizedName`,`version`,`receivablesVersion`,`confirmedSeq`,`phone`,`note`,`archived`,`localMutationId`,`industryCategory`,`businessRegistrationNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getNormalizedName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNormalizedName());
        }
        statement.bindLong(4, entity.getVersion());
        statement.bindLong(5, entity.getReceivablesVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getConfirmedSeq());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPhone());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getNote());
        }
        final int _tmp = entity.getArchived() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLocalMutationId());
        }
        if (entity.getIndustryCategory() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getIndustryCategory());
        }
        if (entity.getBusinessRegistrationNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getBusinessRegistrationNumber());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfPaymentEntity, with the same binding.
    this.__insertAdapterOfPaymentEntity_1 = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT payments query.
        return "INSERT OR REPLACE INTO `payments` (`id`,`documentId`,`amount`,`method`,`kind`,`businessDate`,`collectionGroupId`,`receivableAccountId`,`serverVersion`,`confirmedSeq`,`sourcePaymentEventId`,`reason`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getAmount());
        final String _tmp = __ledgerConverters.paymentMethod(entity.getMethod());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        final String _tmp_1 = __ledgerConverters.paymentKind(entity.getKind());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_1);
        }
        if (entity.getBusinessDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getBusinessDate());
        }
        if (entity.getCollectionGroupId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCollectionGroupId());
        }
        if (entity.getReceivableAccountId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReceivableAccountId());
        }
        if (entity.getServerVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getServerVersion());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getConfirmedSeq());
        }
        if (entity.getSourcePaymentEventId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSourcePaymentEventId());
        }
        if (entity.getReason() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getReason());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfReceivableEntity. A replaced row takes all four
    // amounts and version from the new entity.
    this.__insertAdapterOfReceivableEntity_1 = new EntityInsertAdapter<ReceivableEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT receivables query.
        return "INSERT OR REPLACE INTO `receivables` (`id`,`sourceDocumentId`,`customerId`,`customerName`,`sourceDate`,`netSaleAmount`,`netOpeningAmount`,`netReceivedAmount`,`receivableAmount`,`version`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReceivableEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getSourceDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSourceDocumentId());
        }
        if (entity.getCustomerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCustomerName());
        }
        if (entity.getSourceDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSourceDate());
        }
        statement.bindLong(6, entity.getNetSaleAmount());
        statement.bindLong(7, entity.getNetOpeningAmount());
        statement.bindLong(8, entity.getNetReceivedAmount());
        statement.bindLong(9, entity.getReceivableAmount());
        statement.bindLong(10, entity.getVersion());
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentLineEntity, with the same binding.
    this.__insertAdapterOfDocumentLineEntity_1 = new EntityInsertAdapter<DocumentLineEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT document_lines query.
        return "INSERT OR REPLACE INTO `document_lines` (`id`,`documentId`,`lineNo`,`label`,`grossAmount`,`taxCategory`,`supplyAmount`,`vatAmount`,`exemptAmount`,`taxRuleVersion`,`originalLineId`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentLineEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getLineNo());
        if (entity.getLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLabel());
        }
        statement.bindLong(5, entity.getGrossAmount());
        final String _tmp = __ledgerConverters.tax(entity.getTaxCategory());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        if (entity.getSupplyAmount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getSupplyAmount());
        }
        if (entity.getVatAmount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVatAmount());
        }
        if (entity.getExemptAmount() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getExemptAmount());
        }
        if (entity.getTaxRuleVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTaxRuleVersion());
        }
        if (entity.getOriginalLineId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getOriginalLineId());
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfDocumentEvidenceEntity, with the same binding.
    this.__insertAdapterOfDocumentEvidenceEntity_1 = new EntityInsertAdapter<DocumentEvidenceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 12 columns in the same order as the OR ABORT document_evidence query.
        return "INSERT OR REPLACE INTO `document_evidence` (`id`,`documentId`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DocumentEvidenceEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getLocalMutationId());
        }
      }
    };
    // OR REPLACE counterpart of __insertAdapterOfEvidenceReviewEventEntity. revision stays at
    // index 3, as in that adapter.
    this.__insertAdapterOfEvidenceReviewEventEntity_1 = new EntityInsertAdapter<EvidenceReviewEventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Same 13 columns in the same order as the OR ABORT evidence_review_events query.
        return "INSERT OR REPLACE INTO `evidence_review_events` (`id`,`documentId`,`revision`,`evidenceType`,`reference`,`attachmentId`,`reviewStatus`,`reviewedAt`,`reviewedContentSha256`,`reviewMethod`,`deductibility`,`confirmedSeq`,`localMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EvidenceReviewEventEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDocumentId());
        }
        statement.bindLong(3, entity.getRevision());
        final String _tmp = __ledgerConverters.evidence(entity.getEvidenceType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        if (entity.getReference() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getReference());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAttachmentId());
        }
        final String _tmp_1 = __ledgerConverters.reviewStatus(entity.getReviewStatus());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.getReviewedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReviewedAt());
        }
        if (entity.getReviewedContentSha256() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getReviewedContentSha256());
        }
        final String _tmp_2 = __ledgerConverters.reviewMethod(entity.getReviewMethod());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_2);
        }
        final String _tmp_3 = __ledgerConverters.deductibility(entity.getDeductibility());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        if (entity.getConfirmedSeq() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getConfirmedSeq());
        }
        if (entity.getLocalMutationId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLocalMutationId());
        }
      }
    };
    // Writes a local_attachments row, replacing any clashing one.
    this.__insertAdapterOfLocalAttachmentEntity = new EntityInsertAdapter<LocalAttachmentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // 12 columns. purpose is last, at index 12, after the two timestamps.
        return "INSERT OR REPLACE INTO `local_attachments` (`id`,`localPath`,`displayName`,`mimeType`,`byteSize`,`sha256`,`state`,`serverId`,`errorCode`,`createdAt`,`updatedAt`,`purpose`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalAttachmentEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getLocalPath());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDisplayName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMimeType());
        }
        // byteSize is always bound as a number, and sha256 below may be NULL. A row can record a
        // size without a digest.
        statement.bindLong(5, entity.getByteSize());
        if (entity.getSha256() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSha256());
        }
        // state goes through the attachmentState converter, and a null result stores NULL.
        final String _tmp = __ledgerConverters.attachmentState(entity.getState());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp);
        }
        if (entity.getServerId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getServerId());
        }
        if (entity.getErrorCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getErrorCode());
        }
        // createdAt and updatedAt are always bound. Under OR REPLACE, a rewrite keeps the entity's
        // createdAt, not the old row's.
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getPurpose() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getPurpose());
        }
      }
    };
    // Four columns. Under OR IGNORE, a clashing row is skipped, not updated.
    this.__insertAdapterOfRecurringTemplateCreateOperationEntity = new EntityInsertAdapter<RecurringTemplateCreateOperationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `recurring_template_create_operations` (`templateId`,`payloadHash`,`payloadJson`,`createdAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RecurringTemplateCreateOperationEntity entity) {
        if (entity.getTemplateId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTemplateId());
        }
        if (entity.getPayloadHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayloadHash());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPayloadJson());
        }
        // createdAt is always bound as a number.
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    // assistant_action_executions has 21 columns, and the bind indices 1 to 21 below follow the
    // query order exactly.
    this.__insertAdapterOfAssistantActionExecutionEntity = new EntityInsertAdapter<AssistantActionExecutionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order matches the bind indices below.
        return "INSERT OR ABORT INTO `assistant_action_executions` (`actionId`,`requestId`,`actionType`,`canonicalPayloadHash`,`canonicalPayloadJson`,`finalPayloadHash`,`finalPayloadJson`,`mutationId`,`confirmationMethod`,`confirmationEvidence`,`shopId`,`userId`,`deviceId`,`chatId`,`writerEpoch`,`datasetEpoch`,`authEpoch`,`configurationVersion`,`actionCreatedAt`,`actionExpiresAt`,`confirmedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AssistantActionExecutionEntity entity) {
        if (entity.getActionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getActionId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRequestId());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActionType());
        }
        // The canonical and final payloads are each stored as a hash plus JSON text. All four
        // values are nullable and bound independently, so nothing here checks that a hash matches
        // its JSON.
        if (entity.getCanonicalPayloadHash() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCanonicalPayloadHash());
        }
        if (entity.getCanonicalPayloadJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCanonicalPayloadJson());
        }
        if (entity.getFinalPayloadHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getFinalPayloadHash());
        }
        if (entity.getFinalPayloadJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getFinalPayloadJson());
        }
        if (entity.getMutationId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getMutationId());
        }
        if (entity.getConfirmationMethod() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getConfirmationMethod());
        }
        if (entity.getConfirmationEvidence() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getConfirmationEvidence());
        }
        if (entity.getShopId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getShopId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getDeviceId());
        }
        if (entity.getChatId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getChatId());
        }
        // writerEpoch and configurationVersion are numeric and always bound. datasetEpoch and
        // authEpoch are text and may be NULL.
        statement.bindLong(15, entity.getWriterEpoch());
        if (entity.getDatasetEpoch() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getDatasetEpoch());
        }
        if (entity.getAuthEpoch() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAuthEpoch());
        }
        statement.bindLong(18, entity.getConfigurationVersion());
        // actionCreatedAt and actionExpiresAt are stored as text and may be NULL. confirmedAt, at
        // index 21, is numeric and always bound.
        if (entity.getActionCreatedAt() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getActionCreatedAt());
        }
        if (entity.getActionExpiresAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getActionExpiresAt());
        }
        statement.bindLong(21, entity.getConfirmedAt());
      }
    };
    // Writes the sync_state row, replacing any row with the same id.
    this.__insertAdapterOfSyncStateEntity = new EntityInsertAdapter<SyncStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns. The order matches the bind indices below.
        return "INSERT OR REPLACE INTO `sync_state` (`id`,`cursor`,`datasetEpoch`,`writerEpoch`,`authEpoch`,`status`,`pendingCount`,`lastSuccessAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        // id is bound without a null check, so every sync_state row written here has a numeric id.
        statement.bindLong(1, entity.getId());
        if (entity.getCursor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCursor());
        }
        if (entity.getDatasetEpoch() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDatasetEpoch());
        }
        // writerEpoch is always numeric. datasetEpoch and authEpoch are text and may be NULL, the
        // same split as in assistant_action_executions.
        statement.bindLong(4, entity.getWriterEpoch());
        if (entity.getAuthEpoch() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAuthEpoch());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStatus());
        }
        // pendingCount is always bound as a number, so it is stored as given and never NULL.
        statement.bindLong(7, entity.getPendingCount());
        // lastSuccessAt is a nullable number. NULL means no time is recorded, which is different
        // from 0.
        if (entity.getLastSuccessAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastSuccessAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getLastError());
        }
      }
    };
    // Writes a confirmed_origins row, replacing any clashing one.
    this.__insertAdapterOfConfirmedOriginEntity = new EntityInsertAdapter<ConfirmedOriginEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight columns. The order matches the bind indices below.
        return "INSERT OR REPLACE INTO `confirmed_origins` (`mutationId`,`entityId`,`entityVersion`,`seq`,`originalWriterEpoch`,`originalDatasetEpoch`,`receiptJson`,`confirmedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ConfirmedOriginEntity entity) {
        if (entity.getMutationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMutationId());
        }
        if (entity.getEntityId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEntityId());
        }
        // entityVersion and seq are nullable numbers. NULL is kept and is different from 0.
        if (entity.getEntityVersion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEntityVersion());
        }
        if (entity.getSeq() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getSeq());
        }
        // originalWriterEpoch is numeric and always bound, and originalDatasetEpoch is text and
        // may be NULL. These are the same types and null rules as the matching outbox columns.
        statement.bindLong(5, entity.getOriginalWriterEpoch());
        if (entity.getOriginalDatasetEpoch() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOriginalDatasetEpoch());
        }
        if (entity.getReceiptJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getReceiptJson());
        }
        // confirmedAt is always bound as a number and never NULL.
        statement.bindLong(8, entity.getConfirmedAt());
      }
    };
  }

  /*
   * Room DAO implementation backed by one RoomDatabase. Every method runs through DBUtil or
   * FlowUtil, so callers never handle connections or statements themselves. The insert and put
   * methods for the same entity use separate adapters, and the three attachment reads map rows the
   * same way.
   */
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

  /*
   * Room DAO over the ledger database. Each query prepares a statement, maps rows to entities by
   * column name, and closes the statement in a finally block, so it is released even when mapping
   * throws.
   */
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

  /*
   * Implements LedgerDao by running SQL over the receivables, customers, documents and
   * pending-change tables and mapping each row into its entity or projection type. Every method
   * prepares its statement inside the connection callback and closes it in a finally block, so a
   * mapping failure still releases the statement.
   */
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
    // The five correlated subqueries each filter effects by the same status set. Because they run
    // inside one statement, they all read the same state of pending_changes.
    final String _sql = "SELECT r.id,r.sourceDocumentId,r.customerId,r.customerName,r.sourceDate,\n r.netSaleAmount+COALESCE((SELECT SUM(e.netSaleDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netSaleAmount,\n r.netOpeningAmount+COALESCE((SELECT SUM(e.netOpeningDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netOpeningAmount,\n r.netReceivedAmount+COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netReceivedAmount,\n r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) receivableAmount,r.version,r.confirmedSeq\n FROM receivables r WHERE r.customerId=? AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) AND r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0)>0 ORDER BY r.sourceDate,r.id";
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

  /*
   * Room access to the local ledger tables. Every list and lookup except evidenceForDocument() shows
   * a row only if it is confirmed, has no local mutation, or its mutation is still 'QUEUED',
   * 'PUSHING' or 'ACKNOWLEDGED'.
   */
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

  /*
   * Room DAO over the ledger tables. Every query uses the same visibility rule: a row shows if it is
   * server-confirmed, has no local mutation, or its local mutation is still QUEUED, PUSHING or
   * ACKNOWLEDGED in pending_changes. Rows tied to any other mutation status, or to a mutation no
   * longer in pending_changes, drop out of every result.
   */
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

  /*
   * Read-side ledger queries. Several of them share one visibility rule for locally written rows. A
   * row counts if the server has confirmed it (confirmedSeq set), or it never had a local mutation,
   * or its mutation is still QUEUED, PUSHING or ACKNOWLEDGED in pending_changes. Rows whose mutation
   * has any other status, or has no pending_changes row, are left out.
   */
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

  /*
   * Reads the outbox, pending_changes and sync_state tables and maps each row to its entity. Columns
   * are found by name, so a query's result may list them in any order. Every statement is closed in
   * a finally block, even when stepping or mapping throws.
   */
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

  /*
   * Room DAO implementation for the ledger: suspending queries and updates for document
   * lines, evidence reviews, exports and local attachments.
   */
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

  /*
   * Suspending write operations for the ledger tables (outbox, pending changes, local
   * confirmations, customers, receivables, documents and payments), each run through the
   * database connection, plus the static list of required converters.
   */
  @Override
  public Object deleteRecurringTemplateCreateOperation(final String templateId,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection and a transaction, so each statement in this class
    // commits or rolls back as a unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM recurring_template_create_operations WHERE templateId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds SQL NULL, and templateId=NULL is never true, so nothing is deleted. The
        // same holds for every null key bound in this class.
        if (templateId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, templateId);
        }
        // A single step runs the statement. The number of affected rows is not returned, so
        // callers cannot tell a miss from a hit.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Every call adds one to attempts whatever the new status is; for example, 2 becomes 3.
   * lastError is overwritten, so a null error clears the previous message.
   */
  @Override
  public Object updateOutbox(final String id, final OutboxStatus status, final String error,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE outbox SET status=?,attempts=attempts+1,lastError=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __ledgerConverters.outbox(status);
        // If the converter yields null, the status column is set to NULL.
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 3;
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
    }, $completion);
  }

  /**
   * All four text values overwrite their columns, so passing null clears a column instead of
   * keeping its old value. updatedAt is always set to now.
   */
  @Override
  public Object updatePendingChange(final String id, final PendingStatus status,
      final String reason, final String action, final String response, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status=?,reason=?,recommendedAction=?,responseJson=?,updatedAt=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __ledgerConverters.pending(status);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        if (action == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, action);
        }
        _argIndex = 4;
        if (response == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, response);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 6;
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
    }, $completion);
  }

  /**
   * Only a row in ACKNOWLEDGED moves to CONFIRMED. Rows in any other status, and unknown ids, are
   * left alone, so a second call does nothing. reason and responseJson keep their values.
   */
  @Override
  public Object markConfirmed(final String id, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status='CONFIRMED',updatedAt=? WHERE mutationId=? AND status='ACKNOWLEDGED'";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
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
    }, $completion);
  }

  /**
   * Moves only rows still in PENDING or PUSHING; attempts is untouched and lastError is cleared.
   * These literals must match the text __ledgerConverters.outbox writes for the same statuses, or
   * no row matches.
   */
  @Override
  public Object acknowledgeLocalOutbox(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE outbox SET status='ACKNOWLEDGED',lastError=NULL WHERE mutationId=? AND status IN ('PENDING','PUSHING')";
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
    }, $completion);
  }

  /**
   * Unlike markConfirmed, this confirms whatever the current status is. It clears reason and
   * recommendedAction and stores the given response.
   */
  @Override
  public Object confirmLocalChange(final String id, final String response, final long now,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE pending_changes SET status='CONFIRMED',reason=NULL,recommendedAction=NULL,responseJson=?,updatedAt=? WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (response == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, response);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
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
    }, $completion);
  }

  /**
   * Every document tagged with mutationId gets seq, a version step and a cleared tag. Because the
   * tag is cleared, a repeat call with the same mutationId matches nothing.
   */
  @Override
  public Object confirmLocalDocuments(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // serverVersion restarts at 1 when it is NULL or below 1, and otherwise grows by one. So
      // NULL becomes 1, 0 becomes 1, and 4 becomes 5.
      final String _sql = "UPDATE documents SET confirmedSeq=?,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalPayments(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE payments SET confirmedSeq=?,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Unlike documents and payments, version is only raised to a floor of 1 and never incremented: 0
   * becomes 1, and 3 stays 3. A NULL version stays NULL, since NULL<1 is not true. Clearing
   * localMutationId hides these rows from bumpLocalCustomersForNewReceivables, so that bump must
   * run first for the same mutationId.
   */
  @Override
  public Object confirmLocalReceivables(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE receivables SET confirmedSeq=?,version=CASE WHEN version<1 THEN 1 ELSE version END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Lines carry no version, so only seq is set and the tag cleared. As with documents, a repeat
   * call matches nothing.
   */
  @Override
  public Object confirmLocalDocumentLines(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE document_lines SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalDocumentEvidence(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE document_evidence SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object confirmLocalEvidenceReviews(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE evidence_review_events SET confirmedSeq=?,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Both version and receivablesVersion are floored at 1 but not incremented: 0 becomes 1, and 2
   * stays 2.
   */
  @Override
  public Object confirmLocalCustomers(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET confirmedSeq=?,version=CASE WHEN version<1 THEN 1 ELSE version END,receivablesVersion=CASE WHEN receivablesVersion<1 THEN 1 ELSE receivablesVersion END,localMutationId=NULL WHERE localMutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Copies the pending edit row for mutationId onto its customer and adds one to version. If no
   * edit row exists, the WHERE subquery yields NULL and no customer changes, so this must run
   * before deleteLocalCustomerEdit.
   */
  @Override
  public Object applyLocalCustomerEdit(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // name, normalizedName, phone, note and archived are always replaced, so a NULL in the edit
      // row clears them. industryCategory and businessRegistrationNumber are replaced only when
      // their matching Set flag is 1. With the flag at 1, a NULL value clears the column; with any
      // other flag value, the old value stays.
      final String _sql = "UPDATE customers SET\n"
              + "  name=(SELECT name FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  normalizedName=(SELECT normalizedName FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  phone=(SELECT phone FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  note=(SELECT note FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  archived=(SELECT archived FROM pending_customer_edits WHERE mutationId=?),\n"
              + "  industryCategory=CASE WHEN (SELECT industryCategorySet FROM pending_customer_edits WHERE mutationId=?)=1 THEN (SELECT industryCategory FROM pending_customer_edits WHERE mutationId=?) ELSE industryCategory END,\n"
              + "  businessRegistrationNumber=CASE WHEN (SELECT businessRegistrationNumberSet FROM pending_customer_edits WHERE mutationId=?)=1 THEN (SELECT businessRegistrationNumber FROM pending_customer_edits WHERE mutationId=?) ELSE businessRegistrationNumber END,\n"
              + "  version=version+1,confirmedSeq=?\n"
              + "  WHERE id=(SELECT customerId FROM pending_customer_edits WHERE mutationId=?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders 1 to 9 and 11 all take mutationId, and 10 takes seq. Adding a column to the
        // statement shifts these indexes.
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 3;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 4;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 5;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 6;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 7;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 8;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 9;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 10;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 11;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Once the edit row is gone, applyLocalCustomerEdit changes nothing for this mutationId.
   */
  @Override
  public Object deleteLocalCustomerEdit(final String mutationId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM pending_customer_edits WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Each customer owning at least one receivable tagged with mutationId gets receivablesVersion
   * raised by exactly one, however many such receivables it has. For example, three new
   * receivables across two customers bump each of those two once. Receivables without a customer
   * are skipped.
   */
  @Override
  public Object bumpLocalCustomersForNewReceivables(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT customerId FROM receivables WHERE localMutationId=? AND customerId IS NOT NULL)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Reads pending_receivable_effects, so it must run before deleteLocalReceivableEffects for the
   * same mutationId, or no customer is bumped.
   */
  @Override
  public Object bumpLocalCustomersForReceivableEffects(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT r.customerId FROM receivables r JOIN pending_receivable_effects e ON e.receivableAccountId=r.id WHERE e.mutationId=? AND r.customerId IS NOT NULL)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Adds the four deltas of each effect row to the matching receivable and raises its version by
   * one. For example, receivableAmount 10000 with receivableDelta -3000 becomes 7000. Effect rows
   * are not removed here, so a second call adds the deltas again. A NULL delta turns the column
   * NULL, since NULL plus a number is NULL.
   */
  @Override
  public Object applyLocalReceivableEffects(final String mutationId, final long seq,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE receivables SET\n"
              + "  receivableAmount=receivableAmount+(SELECT e.receivableDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netSaleAmount=netSaleAmount+(SELECT e.netSaleDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netOpeningAmount=netOpeningAmount+(SELECT e.netOpeningDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  netReceivedAmount=netReceivedAmount+(SELECT e.netReceivedDelta FROM pending_receivable_effects e WHERE e.mutationId=? AND e.receivableAccountId=receivables.id),\n"
              + "  version=version+1,confirmedSeq=?\n"
              + "  WHERE id IN (SELECT receivableAccountId FROM pending_receivable_effects WHERE mutationId=?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders 1 to 4 and 6 take mutationId, and 5 takes seq.
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 2;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 3;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 4;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, seq);
        _argIndex = 6;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * After this, applyLocalReceivableEffects and bumpLocalCustomersForReceivableEffects find
   * nothing for this mutationId. These rows also stop blocking deleteConfirmedReceivable.
   */
  @Override
  public Object deleteLocalReceivableEffects(final String mutationId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM pending_receivable_effects WHERE mutationId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mutationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mutationId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes the document only when it has no unconfirmed local change; a row still tagged with a
   * mutation survives.
   */
  @Override
  public Object deleteConfirmedDocument(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM documents WHERE id=? AND localMutationId IS NULL";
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
    }, $completion);
  }

  /**
   * A customer is kept while it has a local tag. It is also kept while any of its edits belongs to
   * a pending change in QUEUED, PUSHING or ACKNOWLEDGED. Edits whose change is CONFIRMED, or has
   * any other status, do not block the delete.
   */
  @Override
  public Object deleteConfirmedCustomer(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM customers WHERE id=? AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_customer_edits e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.customerId=? AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Both placeholders take the same id: one for the row and one for the edit check.
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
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
    }, $completion);
  }

  /**
   * Same guard as deleteConfirmedCustomer, applied to receivables and their effect rows instead of
   * customer edits.
   */
  @Override
  public Object deleteConfirmedReceivable(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM receivables WHERE id=? AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=? AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 2;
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
    }, $completion);
  }

  @Override
  public Object deleteConfirmedPayment(final String id, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM payments WHERE id=? AND localMutationId IS NULL";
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
    }, $completion);
  }

  /**
   * Removes every line of the document, including lines that still carry a local tag, unlike
   * deleteConfirmedDocumentLine.
   */
  @Override
  public Object deleteLinesForDocument(final String documentId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_lines WHERE documentId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, documentId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes all evidence of the document regardless of its local tag, unlike
   * deleteConfirmedDocumentEvidence.
   */
  @Override
  public Object deleteEvidenceForDocument(final String documentId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_evidence WHERE documentId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (documentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, documentId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * A line still tagged with a local mutation is kept.
   */
  @Override
  public Object deleteConfirmedDocumentLine(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_lines WHERE id=? AND localMutationId IS NULL";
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
    }, $completion);
  }

  @Override
  public Object deleteConfirmedDocumentEvidence(final String id,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM document_evidence WHERE id=? AND localMutationId IS NULL";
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
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
