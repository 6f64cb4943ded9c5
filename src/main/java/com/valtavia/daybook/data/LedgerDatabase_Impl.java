/*
 * Declares the local SQLite schema of 17 tables behind the ledger database, checks a live database
 * against it, and hands out the two DAO objects. Room drives the delegate built in
 * createOpenDelegate: createAllTables builds every table and index on an empty file, dropAllTables
 * removes them, onOpen hooks up change tracking, and onValidateSchema compares each live table
 * with the layout it expects, stopping at the first difference. createInvalidationTracker and
 * clearAllTables repeat the same table names, so a table added in one place must be added to the
 * others too. dao() and privateDao() build their DAO on first use and share this object's lock.
 */
package com.valtavia.daybook.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The unchecked and deprecation warnings are silenced for the whole class, so new code added here
 * gets no such warnings either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LedgerDatabase_Impl extends LedgerDatabase {
  // Caches the single LedgerDao built by dao(). It is volatile so that a thread taking the
  // unlocked fast path in dao() sees a fully built object, never a partly built one.
  private volatile LedgerDao _ledgerDao;

  // Caches the single LocalPrivateStateDao built by privateDao(). It is volatile for the same
  // reason as the ledger DAO field, and it is guarded by the same lock.
  private volatile LocalPrivateStateDao _localPrivateStateDao;

  // Builds the object Room uses to create, drop, open and validate this database. Its version is
  // 10, and its first hash string is the same one that createAllTables writes to
  // room_master_table. That stored identity is what links a database file on disk to this exact
  // schema.
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Any change to a table, column, index or default has to move together with the version and
    // the identity strings. If it does not, Room compares the stored identity against the wrong
    // one. The delegate's methods keep no state of their own; each one works only through the
    // connection it is given.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(10, "789e4b778b93acde85ac1702c5d2510c", "454ea45acf46bdc43b91d3344b80b731") {
      // Runs on an empty database, creating each table and then its indexes in the listed order.
      // Each statement uses IF NOT EXISTS, so running it again over existing tables changes
      // nothing and does not fail.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // documents holds one row per ledger document, keyed by a TEXT id. grossAmount and
        // postedAt are required integers. serverVersion, confirmedSeq and localMutationId are
        // nullable, so a document can exist before it has any server version or confirmed
        // sequence. No foreign key ties customerId to customers, so SQLite does not check that the
        // customer exists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `documents` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `businessDate` TEXT NOT NULL, `grossAmount` INTEGER NOT NULL, `memo` TEXT NOT NULL, `customerId` TEXT, `customerName` TEXT, `expenseBucket` TEXT, `evidenceType` TEXT NOT NULL, `taxCategory` TEXT NOT NULL, `postedAt` INTEGER NOT NULL, `serverVersion` INTEGER, `confirmedSeq` INTEGER, `originalDocumentId` TEXT, `reason` TEXT, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        // Plain, non-unique index that lets lookups filter or sort documents by businessDate. Many
        // documents may share one date.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_documents_businessDate` ON `documents` (`businessDate`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_documents_customerId` ON `documents` (`customerId`)");
        // The localMutationId index also appears on customers, payments, receivables,
        // document_lines, document_evidence and evidence_review_events. This lets rows touched by
        // one local mutation be found by that id in each of these seven tables.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_documents_localMutationId` ON `documents` (`localMutationId`)");
        // customers keeps both a display name and a normalizedName. version and receivablesVersion
        // are separate required integers, so receivable changes can move their own counter without
        // moving the customer's version. archived is stored as an INTEGER because SQLite has no
        // boolean type.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `customers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `version` INTEGER NOT NULL, `receivablesVersion` INTEGER NOT NULL, `confirmedSeq` INTEGER, `phone` TEXT, `note` TEXT, `archived` INTEGER NOT NULL, `localMutationId` TEXT, `industryCategory` TEXT, `businessRegistrationNumber` TEXT, PRIMARY KEY(`id`))");
        // The unique index allows each normalizedName only once in the table. Inserting a second
        // customer whose name normalizes to the same text fails with a constraint error, unless
        // the DAO statement says how to resolve conflicts.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_customers_normalizedName` ON `customers` (`normalizedName`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_customers_localMutationId` ON `customers` (`localMutationId`)");
        // payments links to a document by documentId and may also carry collectionGroupId and
        // receivableAccountId. Nothing in the schema forces documentId to match an existing
        // documents row, because the table declares no foreign keys.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `payments` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `amount` INTEGER NOT NULL, `method` TEXT NOT NULL, `kind` TEXT NOT NULL, `businessDate` TEXT NOT NULL, `collectionGroupId` TEXT, `receivableAccountId` TEXT, `serverVersion` INTEGER, `confirmedSeq` INTEGER, `sourcePaymentEventId` TEXT, `reason` TEXT, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_payments_documentId` ON `payments` (`documentId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_payments_businessDate` ON `payments` (`businessDate`)");
        // Lets several payments that share one collectionGroupId be fetched together. Rows with a
        // NULL collectionGroupId are kept in the index as well.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_payments_collectionGroupId` ON `payments` (`collectionGroupId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_payments_localMutationId` ON `payments` (`localMutationId`)");
        // receivables stores four required running amounts: netSaleAmount, netOpeningAmount,
        // netReceivedAmount and receivableAmount. It also has its own version counter. Nothing in
        // the SQL ties receivableAmount to the other three, so any rule linking them must be kept
        // by the code that writes these rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `receivables` (`id` TEXT NOT NULL, `sourceDocumentId` TEXT NOT NULL, `customerId` TEXT, `customerName` TEXT, `sourceDate` TEXT NOT NULL, `netSaleAmount` INTEGER NOT NULL, `netOpeningAmount` INTEGER NOT NULL, `netReceivedAmount` INTEGER NOT NULL, `receivableAmount` INTEGER NOT NULL, `version` INTEGER NOT NULL, `confirmedSeq` INTEGER, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_receivables_customerId` ON `receivables` (`customerId`)");
        // Index on sourceDate, so receivables can be read in date order or within a date range.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_receivables_sourceDate` ON `receivables` (`sourceDate`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_receivables_localMutationId` ON `receivables` (`localMutationId`)");
        // document_lines holds the numbered lines of a document, with lineNo stored per row.
        // Nothing makes lineNo unique within a document. supplyAmount, vatAmount and exemptAmount
        // are nullable, so a line may have no tax split stored at all.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `document_lines` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `lineNo` INTEGER NOT NULL, `label` TEXT NOT NULL, `grossAmount` INTEGER NOT NULL, `taxCategory` TEXT NOT NULL, `supplyAmount` INTEGER, `vatAmount` INTEGER, `exemptAmount` INTEGER, `taxRuleVersion` TEXT, `originalLineId` TEXT, `confirmedSeq` INTEGER, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_document_lines_documentId` ON `document_lines` (`documentId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_document_lines_localMutationId` ON `document_lines` (`localMutationId`)");
        // document_evidence keeps the current evidence and review state for a document. reviewedAt
        // and reviewedContentSha256 stay NULL until a review fills them in, while reviewStatus,
        // reviewMethod and deductibility are always required.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `document_evidence` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `evidenceType` TEXT NOT NULL, `reference` TEXT, `attachmentId` TEXT, `reviewStatus` TEXT NOT NULL, `reviewedAt` TEXT, `reviewedContentSha256` TEXT, `reviewMethod` TEXT NOT NULL, `deductibility` TEXT NOT NULL, `confirmedSeq` INTEGER, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        // Because this index is unique on documentId, a document has at most one evidence row.
        // Writing a second row for the same document fails with a constraint error, unless the
        // insert says how to resolve the conflict.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_document_evidence_documentId` ON `document_evidence` (`documentId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_document_evidence_localMutationId` ON `document_evidence` (`localMutationId`)");
        // evidence_review_events keeps a history of review states for each document, one row per
        // revision. Unlike document_evidence, reviewedAt is required here, so every event must
        // carry a review time.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `evidence_review_events` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `evidenceType` TEXT NOT NULL, `reference` TEXT, `attachmentId` TEXT, `reviewStatus` TEXT NOT NULL, `reviewedAt` TEXT NOT NULL, `reviewedContentSha256` TEXT, `reviewMethod` TEXT NOT NULL, `deductibility` TEXT NOT NULL, `confirmedSeq` INTEGER, `localMutationId` TEXT, PRIMARY KEY(`id`))");
        // The unique pair (documentId, revision) stops two events from sharing a revision number
        // on one document. Document A may have revisions 1 and 2, and document B may also have a
        // revision 1, but A cannot have revision 2 twice.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_evidence_review_events_documentId_revision` ON `evidence_review_events` (`documentId`, `revision`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_evidence_review_events_localMutationId` ON `evidence_review_events` (`localMutationId`)");
        // outbox queues local mutations by mutationId. Each row keeps its payload and the versions
        // it expects as JSON text, an optional dependsOn reference, the writer and dataset epochs
        // in force when it was made, and a status with an attempt count and the last error.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`mutationId` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `operation` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `expectedVersionsJson` TEXT NOT NULL, `dependsOn` TEXT, `originalWriterEpoch` INTEGER NOT NULL, `originalDatasetEpoch` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`mutationId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_status` ON `outbox` (`status`)");
        // Together with the status index, this lets outbox rows be picked by status and read
        // oldest first by createdAt.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_createdAt` ON `outbox` (`createdAt`)");
        // pending_changes records one row per mutationId. It keeps the affected entity ids as
        // JSON, a status, and an optional reason, recommended action and response body, along with
        // created and updated times.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_changes` (`mutationId` TEXT NOT NULL, `operation` TEXT NOT NULL, `entityIdsJson` TEXT NOT NULL, `status` TEXT NOT NULL, `reason` TEXT, `recommendedAction` TEXT, `responseJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mutationId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_changes_status` ON `pending_changes` (`status`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_changes_createdAt` ON `pending_changes` (`createdAt`)");
        // pending_receivable_effects keeps, for each mutation, the deltas it applies to each
        // receivable account. The composite primary key allows one row per mutation and account.
        // For example, mutation M may touch accounts R1 and R2 as two rows, but it cannot hold two
        // rows for R1.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_receivable_effects` (`mutationId` TEXT NOT NULL, `receivableAccountId` TEXT NOT NULL, `receivableDelta` INTEGER NOT NULL, `netSaleDelta` INTEGER NOT NULL, `netOpeningDelta` INTEGER NOT NULL, `netReceivedDelta` INTEGER NOT NULL, PRIMARY KEY(`mutationId`, `receivableAccountId`))");
        // A separate index on receivableAccountId is needed because the primary key starts with
        // mutationId. Without this index, collecting every pending delta for one account would
        // have to scan the whole table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_receivable_effects_receivableAccountId` ON `pending_receivable_effects` (`receivableAccountId`)");
        // pending_customer_edits is keyed by customerId, so each customer has at most one pending
        // edit. The two ...Set columns default to 0 and are stored apart from the nullable values.
        // They make it possible to tell a value that was deliberately set to NULL from one that
        // was simply not supplied.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_customer_edits` (`customerId` TEXT NOT NULL, `mutationId` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `phone` TEXT, `note` TEXT, `archived` INTEGER NOT NULL, `industryCategory` TEXT, `businessRegistrationNumber` TEXT, `industryCategorySet` INTEGER NOT NULL DEFAULT 0, `businessRegistrationNumberSet` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`customerId`))");
        // The unique index on mutationId means one mutation can stand behind only one pending
        // customer edit.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_customer_edits_mutationId` ON `pending_customer_edits` (`mutationId`)");
        // sync_state has an INTEGER primary key and no indexes. It holds the sync cursor, the
        // dataset, writer and auth epochs, a status, a pending count, and the time and error of
        // the last run.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_state` (`id` INTEGER NOT NULL, `cursor` TEXT, `datasetEpoch` TEXT NOT NULL, `writerEpoch` INTEGER NOT NULL, `authEpoch` TEXT NOT NULL, `status` TEXT NOT NULL, `pendingCount` INTEGER NOT NULL, `lastSuccessAt` INTEGER, `lastError` TEXT, PRIMARY KEY(`id`))");
        // confirmed_origins keeps one receipt per confirmed mutationId. It records the entity it
        // touched, an optional entity version and seq, and the epochs that were current when the
        // mutation was made.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `confirmed_origins` (`mutationId` TEXT NOT NULL, `entityId` TEXT NOT NULL, `entityVersion` INTEGER, `seq` INTEGER, `originalWriterEpoch` INTEGER NOT NULL, `originalDatasetEpoch` TEXT NOT NULL, `receiptJson` TEXT NOT NULL, `confirmedAt` INTEGER NOT NULL, PRIMARY KEY(`mutationId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_confirmed_origins_entityId` ON `confirmed_origins` (`entityId`)");
        // Index on the nullable seq column, so confirmed receipts can be ranged or ordered by
        // sequence.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_confirmed_origins_seq` ON `confirmed_origins` (`seq`)");
        // local_attachments describes files stored on the device by their path, name, MIME type,
        // size and sha256. purpose gets 'LEDGER_EVIDENCE' when an insert leaves it out. The same
        // quoted default has to appear in onValidateSchema, or validation reports a mismatch.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_attachments` (`id` TEXT NOT NULL, `localPath` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `byteSize` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `state` TEXT NOT NULL, `serverId` TEXT, `errorCode` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `purpose` TEXT NOT NULL DEFAULT 'LEDGER_EVIDENCE', PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_local_attachments_state` ON `local_attachments` (`state`)");
        // In SQLite a unique index lets many rows hold NULL, so any number of attachments can lack
        // a serverId. Once set, however, each serverId can belong to only one attachment row.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_local_attachments_serverId` ON `local_attachments` (`serverId`)");
        // recurring_template_create_operations stores one create payload per templateId, along
        // with a hash of that payload.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `recurring_template_create_operations` (`templateId` TEXT NOT NULL, `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`templateId`))");
        // The unique payloadHash index means two templates cannot be stored with the same payload
        // hash. A second insert with a hash that already exists fails, even when its templateId is
        // new.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_recurring_template_create_operations_payloadHash` ON `recurring_template_create_operations` (`payloadHash`)");
        // assistant_action_executions records each confirmed assistant action by actionId. It
        // keeps both the canonical and final payloads with their hashes, the mutationId that
        // resulted, how the action was confirmed, the shop, user, device and chat, the three
        // epochs, and the action's creation and expiry times. Every one of its 21 columns is NOT
        // NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `assistant_action_executions` (`actionId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `actionType` TEXT NOT NULL, `canonicalPayloadHash` TEXT NOT NULL, `canonicalPayloadJson` TEXT NOT NULL, `finalPayloadHash` TEXT NOT NULL, `finalPayloadJson` TEXT NOT NULL, `mutationId` TEXT NOT NULL, `confirmationMethod` TEXT NOT NULL, `confirmationEvidence` TEXT NOT NULL, `shopId` TEXT NOT NULL, `userId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `chatId` TEXT NOT NULL, `writerEpoch` INTEGER NOT NULL, `datasetEpoch` TEXT NOT NULL, `authEpoch` TEXT NOT NULL, `configurationVersion` INTEGER NOT NULL, `actionCreatedAt` TEXT NOT NULL, `actionExpiresAt` TEXT NOT NULL, `confirmedAt` INTEGER NOT NULL, PRIMARY KEY(`actionId`))");
        // The unique mutationId index ties each resulting mutation to at most one recorded action.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_assistant_action_executions_mutationId` ON `assistant_action_executions` (`mutationId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_assistant_action_executions_confirmedAt` ON `assistant_action_executions` (`confirmedAt`)");
        // The column order of this composite index is shopId, userId, deviceId, chatId. Lookups
        // benefit only when they filter on a leading part of that list, such as shopId alone or
        // shopId and userId.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_assistant_action_executions_shopId_userId_deviceId_chatId` ON `assistant_action_executions` (`shopId`, `userId`, `deviceId`, `chatId`)");
        // local_private_state is a simple key to JSON store, with a version and an update time per
        // key. It is used through LocalPrivateStateDao rather than LedgerDao.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_private_state` (`key` TEXT NOT NULL, `valueJson` TEXT NOT NULL, `version` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        // Room keeps its bookkeeping table outside the entity list. It is created last, after
        // every entity table already exists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id 42 keeps exactly one identity row, even if this
        // method runs again. The string written here must equal the first hash passed to the
        // RoomOpenDelegate constructor.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '789e4b778b93acde85ac1702c5d2510c')");
      }

      // Drops the 17 entity tables in the same order they are created. SQLite removes each table's
      // indexes along with the table. room_master_table is not dropped here.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // DROP TABLE IF EXISTS does not fail when a table is already gone, so this method works on
        // a partly built database.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `documents`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `customers`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `payments`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `receivables`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `document_lines`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `document_evidence`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `evidence_review_events`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outbox`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_changes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_receivable_effects`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_customer_edits`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `confirmed_origins`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_attachments`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `recurring_template_create_operations`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `assistant_action_executions`");
        // The table lists here, in createAllTables, in createInvalidationTracker and in
        // clearAllTables must name the same 17 tables. If one list leaves a table out, that table
        // is skipped by that step.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_private_state`");
      }

      // Nothing extra happens after the tables are created. Seed rows, such as an initial
      // sync_state row, would have to be written somewhere else.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      // Runs each time the database is opened.
      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Connects the invalidation tracker to this connection. Without this step, writes would
        // not be seen and observers of the 17 tracked tables would never be told about changes.
        internalInitInvalidationTracker(connection);
      }

      // Runs before any migration is applied to an existing database.
      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Room removes its full-text-search sync triggers before migrating, so that migration
        // statements do not set them off.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing is done after migrations; schema checking happens in onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the live database against the expected schema, one table at a time in the same
      // order as createAllTables. For each table it builds the expected columns and indexes, reads
      // the real layout with TableInfo.read, and compares the two. It returns false with an
      // Expected/Found message at the first table that differs, so later tables are not checked in
      // that run.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The HashMap capacity equals the number of columns listed for the table: 16 for
        // documents.
        final Map<String, TableInfo.Column> _columnsDocuments = new HashMap<String, TableInfo.Column>(16);
        // The arguments are name, SQL type, NOT NULL flag, primary-key position, default value and
        // origin. A position of 1 marks id as the only key column, and 0 means a column is not
        // part of the key.
        _columnsDocuments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("businessDate", new TableInfo.Column("businessDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("grossAmount", new TableInfo.Column("grossAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("memo", new TableInfo.Column("memo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // customerId is passed false for NOT NULL because the table allows it to be NULL. If a
        // migration recreated it as NOT NULL, the two layouts would not be equal, and validation
        // would fail with a message that starts with documents.
        _columnsDocuments.put("customerId", new TableInfo.Column("customerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("customerName", new TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("expenseBucket", new TableInfo.Column("expenseBucket", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("evidenceType", new TableInfo.Column("evidenceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("taxCategory", new TableInfo.Column("taxCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("postedAt", new TableInfo.Column("postedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("serverVersion", new TableInfo.Column("serverVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("originalDocumentId", new TableInfo.Column("originalDocumentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The set is empty because the expected schema has no foreign keys. A migration that adds
        // a REFERENCES clause to documents would therefore fail validation.
        final Set<TableInfo.ForeignKey> _foreignKeysDocuments = new HashSet<TableInfo.ForeignKey>(0);
        // Indexes are compared by name, uniqueness, column list and sort order. Renaming an index,
        // or turning it unique, counts as a mismatch just like a missing index.
        final Set<TableInfo.Index> _indicesDocuments = new HashSet<TableInfo.Index>(3);
        _indicesDocuments.add(new TableInfo.Index("index_documents_businessDate", false, Arrays.asList("businessDate"), Arrays.asList("ASC")));
        _indicesDocuments.add(new TableInfo.Index("index_documents_customerId", false, Arrays.asList("customerId"), Arrays.asList("ASC")));
        _indicesDocuments.add(new TableInfo.Index("index_documents_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        // The expected layout is built from the columns, foreign keys and indexes gathered above.
        // The live layout is read from the connection on the next line.
        final TableInfo _infoDocuments = new TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments);
        // Reads the actual columns, foreign keys and indexes of documents from the open database.
        final TableInfo _existingDocuments = TableInfo.read(connection, "documents");
        // For example, suppose a migration adds every column to documents but forgets
        // index_documents_customerId. The index sets then differ, this check is true, and the
        // method returns here. customers and the later tables are not examined.
        if (!_infoDocuments.equals(_existingDocuments)) {
          // The message names the table and its entity class, then prints both layouts, so the
          // differing column or index can be found by comparing the two.
          return new RoomOpenDelegate.ValidationResult(false, "documents(com.valtavia.daybook.data.DocumentEntity).\n"
                  + " Expected:\n" + _infoDocuments + "\n"
                  + " Found:\n" + _existingDocuments);
        }
        // The same check is repeated for customers, which has 12 columns and 2 indexes.
        final Map<String, TableInfo.Column> _columnsCustomers = new HashMap<String, TableInfo.Column>(12);
        _columnsCustomers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("normalizedName", new TableInfo.Column("normalizedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("receivablesVersion", new TableInfo.Column("receivablesVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("industryCategory", new TableInfo.Column("industryCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("businessRegistrationNumber", new TableInfo.Column("businessRegistrationNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCustomers = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCustomers = new HashSet<TableInfo.Index>(2);
        // true marks index_customers_normalizedName as unique, matching the CREATE UNIQUE INDEX in
        // createAllTables.
        _indicesCustomers.add(new TableInfo.Index("index_customers_normalizedName", true, Arrays.asList("normalizedName"), Arrays.asList("ASC")));
        _indicesCustomers.add(new TableInfo.Index("index_customers_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoCustomers = new TableInfo("customers", _columnsCustomers, _foreignKeysCustomers, _indicesCustomers);
        final TableInfo _existingCustomers = TableInfo.read(connection, "customers");
        if (!_infoCustomers.equals(_existingCustomers)) {
          return new RoomOpenDelegate.ValidationResult(false, "customers(com.valtavia.daybook.data.CustomerEntity).\n"
                  + " Expected:\n" + _infoCustomers + "\n"
                  + " Found:\n" + _existingCustomers);
        }
        // The check for payments expects 13 columns and 4 non-unique indexes.
        final Map<String, TableInfo.Column> _columnsPayments = new HashMap<String, TableInfo.Column>(13);
        _columnsPayments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("method", new TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("businessDate", new TableInfo.Column("businessDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("collectionGroupId", new TableInfo.Column("collectionGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("receivableAccountId", new TableInfo.Column("receivableAccountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("serverVersion", new TableInfo.Column("serverVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("sourcePaymentEventId", new TableInfo.Column("sourcePaymentEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPayments = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPayments = new HashSet<TableInfo.Index>(4);
        _indicesPayments.add(new TableInfo.Index("index_payments_documentId", false, Arrays.asList("documentId"), Arrays.asList("ASC")));
        _indicesPayments.add(new TableInfo.Index("index_payments_businessDate", false, Arrays.asList("businessDate"), Arrays.asList("ASC")));
        _indicesPayments.add(new TableInfo.Index("index_payments_collectionGroupId", false, Arrays.asList("collectionGroupId"), Arrays.asList("ASC")));
        _indicesPayments.add(new TableInfo.Index("index_payments_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoPayments = new TableInfo("payments", _columnsPayments, _foreignKeysPayments, _indicesPayments);
        final TableInfo _existingPayments = TableInfo.read(connection, "payments");
        if (!_infoPayments.equals(_existingPayments)) {
          return new RoomOpenDelegate.ValidationResult(false, "payments(com.valtavia.daybook.data.PaymentEntity).\n"
                  + " Expected:\n" + _infoPayments + "\n"
                  + " Found:\n" + _existingPayments);
        }
        // The check for receivables expects 12 columns, the four amounts among them NOT NULL.
        final Map<String, TableInfo.Column> _columnsReceivables = new HashMap<String, TableInfo.Column>(12);
        _columnsReceivables.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("sourceDocumentId", new TableInfo.Column("sourceDocumentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("customerId", new TableInfo.Column("customerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("customerName", new TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("sourceDate", new TableInfo.Column("sourceDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("netSaleAmount", new TableInfo.Column("netSaleAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("netOpeningAmount", new TableInfo.Column("netOpeningAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("netReceivedAmount", new TableInfo.Column("netReceivedAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("receivableAmount", new TableInfo.Column("receivableAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReceivables.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysReceivables = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesReceivables = new HashSet<TableInfo.Index>(3);
        _indicesReceivables.add(new TableInfo.Index("index_receivables_customerId", false, Arrays.asList("customerId"), Arrays.asList("ASC")));
        _indicesReceivables.add(new TableInfo.Index("index_receivables_sourceDate", false, Arrays.asList("sourceDate"), Arrays.asList("ASC")));
        _indicesReceivables.add(new TableInfo.Index("index_receivables_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoReceivables = new TableInfo("receivables", _columnsReceivables, _foreignKeysReceivables, _indicesReceivables);
        final TableInfo _existingReceivables = TableInfo.read(connection, "receivables");
        if (!_infoReceivables.equals(_existingReceivables)) {
          return new RoomOpenDelegate.ValidationResult(false, "receivables(com.valtavia.daybook.data.ReceivableEntity).\n"
                  + " Expected:\n" + _infoReceivables + "\n"
                  + " Found:\n" + _existingReceivables);
        }
        // The check for document_lines expects 13 columns, with supplyAmount, vatAmount and
        // exemptAmount allowed to be NULL.
        final Map<String, TableInfo.Column> _columnsDocumentLines = new HashMap<String, TableInfo.Column>(13);
        _columnsDocumentLines.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("lineNo", new TableInfo.Column("lineNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("grossAmount", new TableInfo.Column("grossAmount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("taxCategory", new TableInfo.Column("taxCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("supplyAmount", new TableInfo.Column("supplyAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("vatAmount", new TableInfo.Column("vatAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("exemptAmount", new TableInfo.Column("exemptAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("taxRuleVersion", new TableInfo.Column("taxRuleVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("originalLineId", new TableInfo.Column("originalLineId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentLines.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDocumentLines = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDocumentLines = new HashSet<TableInfo.Index>(2);
        _indicesDocumentLines.add(new TableInfo.Index("index_document_lines_documentId", false, Arrays.asList("documentId"), Arrays.asList("ASC")));
        _indicesDocumentLines.add(new TableInfo.Index("index_document_lines_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoDocumentLines = new TableInfo("document_lines", _columnsDocumentLines, _foreignKeysDocumentLines, _indicesDocumentLines);
        final TableInfo _existingDocumentLines = TableInfo.read(connection, "document_lines");
        if (!_infoDocumentLines.equals(_existingDocumentLines)) {
          return new RoomOpenDelegate.ValidationResult(false, "document_lines(com.valtavia.daybook.data.DocumentLineEntity).\n"
                  + " Expected:\n" + _infoDocumentLines + "\n"
                  + " Found:\n" + _existingDocumentLines);
        }
        // The check for document_evidence. reviewedAt is nullable here, unlike in
        // evidence_review_events.
        final Map<String, TableInfo.Column> _columnsDocumentEvidence = new HashMap<String, TableInfo.Column>(12);
        _columnsDocumentEvidence.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("evidenceType", new TableInfo.Column("evidenceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("attachmentId", new TableInfo.Column("attachmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("reviewStatus", new TableInfo.Column("reviewStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("reviewedAt", new TableInfo.Column("reviewedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("reviewedContentSha256", new TableInfo.Column("reviewedContentSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("reviewMethod", new TableInfo.Column("reviewMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("deductibility", new TableInfo.Column("deductibility", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentEvidence.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDocumentEvidence = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDocumentEvidence = new HashSet<TableInfo.Index>(2);
        // Must be unique, to match the one-evidence-row-per-document index created in
        // createAllTables.
        _indicesDocumentEvidence.add(new TableInfo.Index("index_document_evidence_documentId", true, Arrays.asList("documentId"), Arrays.asList("ASC")));
        _indicesDocumentEvidence.add(new TableInfo.Index("index_document_evidence_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoDocumentEvidence = new TableInfo("document_evidence", _columnsDocumentEvidence, _foreignKeysDocumentEvidence, _indicesDocumentEvidence);
        final TableInfo _existingDocumentEvidence = TableInfo.read(connection, "document_evidence");
        if (!_infoDocumentEvidence.equals(_existingDocumentEvidence)) {
          return new RoomOpenDelegate.ValidationResult(false, "document_evidence(com.valtavia.daybook.data.DocumentEvidenceEntity).\n"
                  + " Expected:\n" + _infoDocumentEvidence + "\n"
                  + " Found:\n" + _existingDocumentEvidence);
        }
        // The check for evidence_review_events expects 13 columns, and reviewedAt must be NOT
        // NULL.
        final Map<String, TableInfo.Column> _columnsEvidenceReviewEvents = new HashMap<String, TableInfo.Column>(13);
        _columnsEvidenceReviewEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("evidenceType", new TableInfo.Column("evidenceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("attachmentId", new TableInfo.Column("attachmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("reviewStatus", new TableInfo.Column("reviewStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("reviewedAt", new TableInfo.Column("reviewedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("reviewedContentSha256", new TableInfo.Column("reviewedContentSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("reviewMethod", new TableInfo.Column("reviewMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("deductibility", new TableInfo.Column("deductibility", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("confirmedSeq", new TableInfo.Column("confirmedSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvidenceReviewEvents.put("localMutationId", new TableInfo.Column("localMutationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysEvidenceReviewEvents = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesEvidenceReviewEvents = new HashSet<TableInfo.Index>(2);
        // Both the order of the column list and both ASC sort orders must match the live index for
        // the comparison to pass.
        _indicesEvidenceReviewEvents.add(new TableInfo.Index("index_evidence_review_events_documentId_revision", true, Arrays.asList("documentId", "revision"), Arrays.asList("ASC", "ASC")));
        _indicesEvidenceReviewEvents.add(new TableInfo.Index("index_evidence_review_events_localMutationId", false, Arrays.asList("localMutationId"), Arrays.asList("ASC")));
        final TableInfo _infoEvidenceReviewEvents = new TableInfo("evidence_review_events", _columnsEvidenceReviewEvents, _foreignKeysEvidenceReviewEvents, _indicesEvidenceReviewEvents);
        final TableInfo _existingEvidenceReviewEvents = TableInfo.read(connection, "evidence_review_events");
        if (!_infoEvidenceReviewEvents.equals(_existingEvidenceReviewEvents)) {
          return new RoomOpenDelegate.ValidationResult(false, "evidence_review_events(com.valtavia.daybook.data.EvidenceReviewEventEntity).\n"
                  + " Expected:\n" + _infoEvidenceReviewEvents + "\n"
                  + " Found:\n" + _existingEvidenceReviewEvents);
        }
        // The check for outbox, whose primary key is mutationId rather than id.
        final Map<String, TableInfo.Column> _columnsOutbox = new HashMap<String, TableInfo.Column>(12);
        _columnsOutbox.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("expectedVersionsJson", new TableInfo.Column("expectedVersionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("dependsOn", new TableInfo.Column("dependsOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("originalWriterEpoch", new TableInfo.Column("originalWriterEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("originalDatasetEpoch", new TableInfo.Column("originalDatasetEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOutbox = new HashSet<TableInfo.Index>(2);
        _indicesOutbox.add(new TableInfo.Index("index_outbox_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesOutbox.add(new TableInfo.Index("index_outbox_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
        final TableInfo _infoOutbox = new TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox);
        final TableInfo _existingOutbox = TableInfo.read(connection, "outbox");
        if (!_infoOutbox.equals(_existingOutbox)) {
          return new RoomOpenDelegate.ValidationResult(false, "outbox(com.valtavia.daybook.data.OutboxEntity).\n"
                  + " Expected:\n" + _infoOutbox + "\n"
                  + " Found:\n" + _existingOutbox);
        }
        // The check for pending_changes expects 9 columns with mutationId as the key.
        final Map<String, TableInfo.Column> _columnsPendingChanges = new HashMap<String, TableInfo.Column>(9);
        _columnsPendingChanges.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("entityIdsJson", new TableInfo.Column("entityIdsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("recommendedAction", new TableInfo.Column("recommendedAction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("responseJson", new TableInfo.Column("responseJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingChanges.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPendingChanges = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPendingChanges = new HashSet<TableInfo.Index>(2);
        _indicesPendingChanges.add(new TableInfo.Index("index_pending_changes_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesPendingChanges.add(new TableInfo.Index("index_pending_changes_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
        final TableInfo _infoPendingChanges = new TableInfo("pending_changes", _columnsPendingChanges, _foreignKeysPendingChanges, _indicesPendingChanges);
        final TableInfo _existingPendingChanges = TableInfo.read(connection, "pending_changes");
        if (!_infoPendingChanges.equals(_existingPendingChanges)) {
          return new RoomOpenDelegate.ValidationResult(false, "pending_changes(com.valtavia.daybook.data.PendingChangeEntity).\n"
                  + " Expected:\n" + _infoPendingChanges + "\n"
                  + " Found:\n" + _existingPendingChanges);
        }
        // The check for pending_receivable_effects, the only table here with a primary key of two
        // columns.
        final Map<String, TableInfo.Column> _columnsPendingReceivableEffects = new HashMap<String, TableInfo.Column>(6);
        // A primary-key position of 1 makes mutationId the first key column.
        _columnsPendingReceivableEffects.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // A position of 2 makes receivableAccountId the second key column. If a migration swapped
        // the key order to (receivableAccountId, mutationId), these positions would no longer
        // match and validation would fail.
        _columnsPendingReceivableEffects.put("receivableAccountId", new TableInfo.Column("receivableAccountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingReceivableEffects.put("receivableDelta", new TableInfo.Column("receivableDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingReceivableEffects.put("netSaleDelta", new TableInfo.Column("netSaleDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingReceivableEffects.put("netOpeningDelta", new TableInfo.Column("netOpeningDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingReceivableEffects.put("netReceivedDelta", new TableInfo.Column("netReceivedDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPendingReceivableEffects = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPendingReceivableEffects = new HashSet<TableInfo.Index>(1);
        _indicesPendingReceivableEffects.add(new TableInfo.Index("index_pending_receivable_effects_receivableAccountId", false, Arrays.asList("receivableAccountId"), Arrays.asList("ASC")));
        final TableInfo _infoPendingReceivableEffects = new TableInfo("pending_receivable_effects", _columnsPendingReceivableEffects, _foreignKeysPendingReceivableEffects, _indicesPendingReceivableEffects);
        final TableInfo _existingPendingReceivableEffects = TableInfo.read(connection, "pending_receivable_effects");
        if (!_infoPendingReceivableEffects.equals(_existingPendingReceivableEffects)) {
          return new RoomOpenDelegate.ValidationResult(false, "pending_receivable_effects(com.valtavia.daybook.data.PendingReceivableEffectEntity).\n"
                  + " Expected:\n" + _infoPendingReceivableEffects + "\n"
                  + " Found:\n" + _existingPendingReceivableEffects);
        }
        // The check for pending_customer_edits, keyed by customerId.
        final Map<String, TableInfo.Column> _columnsPendingCustomerEdits = new HashMap<String, TableInfo.Column>(11);
        _columnsPendingCustomerEdits.put("customerId", new TableInfo.Column("customerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("normalizedName", new TableInfo.Column("normalizedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("industryCategory", new TableInfo.Column("industryCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("businessRegistrationNumber", new TableInfo.Column("businessRegistrationNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default is the text "0". It must match DEFAULT 0 in the CREATE statement,
        // or validation fails even when every row holds correct data.
        _columnsPendingCustomerEdits.put("industryCategorySet", new TableInfo.Column("industryCategorySet", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCustomerEdits.put("businessRegistrationNumberSet", new TableInfo.Column("businessRegistrationNumberSet", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPendingCustomerEdits = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPendingCustomerEdits = new HashSet<TableInfo.Index>(1);
        _indicesPendingCustomerEdits.add(new TableInfo.Index("index_pending_customer_edits_mutationId", true, Arrays.asList("mutationId"), Arrays.asList("ASC")));
        final TableInfo _infoPendingCustomerEdits = new TableInfo("pending_customer_edits", _columnsPendingCustomerEdits, _foreignKeysPendingCustomerEdits, _indicesPendingCustomerEdits);
        final TableInfo _existingPendingCustomerEdits = TableInfo.read(connection, "pending_customer_edits");
        if (!_infoPendingCustomerEdits.equals(_existingPendingCustomerEdits)) {
          return new RoomOpenDelegate.ValidationResult(false, "pending_customer_edits(com.valtavia.daybook.data.PendingCustomerEditEntity).\n"
                  + " Expected:\n" + _infoPendingCustomerEdits + "\n"
                  + " Found:\n" + _existingPendingCustomerEdits);
        }
        // The check for sync_state. id is the only INTEGER primary key among these tables.
        final Map<String, TableInfo.Column> _columnsSyncState = new HashMap<String, TableInfo.Column>(9);
        _columnsSyncState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("cursor", new TableInfo.Column("cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("datasetEpoch", new TableInfo.Column("datasetEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("writerEpoch", new TableInfo.Column("writerEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("authEpoch", new TableInfo.Column("authEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("pendingCount", new TableInfo.Column("pendingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastSuccessAt", new TableInfo.Column("lastSuccessAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSyncState = new HashSet<TableInfo.ForeignKey>(0);
        // The empty index set means any index a migration adds to sync_state causes a mismatch.
        final Set<TableInfo.Index> _indicesSyncState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
        final TableInfo _existingSyncState = TableInfo.read(connection, "sync_state");
        if (!_infoSyncState.equals(_existingSyncState)) {
          return new RoomOpenDelegate.ValidationResult(false, "sync_state(com.valtavia.daybook.data.SyncStateEntity).\n"
                  + " Expected:\n" + _infoSyncState + "\n"
                  + " Found:\n" + _existingSyncState);
        }
        // The check for confirmed_origins expects 8 columns and 2 indexes.
        final Map<String, TableInfo.Column> _columnsConfirmedOrigins = new HashMap<String, TableInfo.Column>(8);
        _columnsConfirmedOrigins.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("entityId", new TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("entityVersion", new TableInfo.Column("entityVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("seq", new TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("originalWriterEpoch", new TableInfo.Column("originalWriterEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("originalDatasetEpoch", new TableInfo.Column("originalDatasetEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("receiptJson", new TableInfo.Column("receiptJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedOrigins.put("confirmedAt", new TableInfo.Column("confirmedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysConfirmedOrigins = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesConfirmedOrigins = new HashSet<TableInfo.Index>(2);
        _indicesConfirmedOrigins.add(new TableInfo.Index("index_confirmed_origins_entityId", false, Arrays.asList("entityId"), Arrays.asList("ASC")));
        _indicesConfirmedOrigins.add(new TableInfo.Index("index_confirmed_origins_seq", false, Arrays.asList("seq"), Arrays.asList("ASC")));
        final TableInfo _infoConfirmedOrigins = new TableInfo("confirmed_origins", _columnsConfirmedOrigins, _foreignKeysConfirmedOrigins, _indicesConfirmedOrigins);
        final TableInfo _existingConfirmedOrigins = TableInfo.read(connection, "confirmed_origins");
        if (!_infoConfirmedOrigins.equals(_existingConfirmedOrigins)) {
          return new RoomOpenDelegate.ValidationResult(false, "confirmed_origins(com.valtavia.daybook.data.ConfirmedOriginEntity).\n"
                  + " Expected:\n" + _infoConfirmedOrigins + "\n"
                  + " Found:\n" + _existingConfirmedOrigins);
        }
        // The check for local_attachments expects 12 columns, one of which has a default.
        final Map<String, TableInfo.Column> _columnsLocalAttachments = new HashMap<String, TableInfo.Column>(12);
        _columnsLocalAttachments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("byteSize", new TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("serverId", new TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("errorCode", new TableInfo.Column("errorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAttachments.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default keeps its single quotes, because it has to match the SQL text
        // 'LEDGER_EVIDENCE' used in the CREATE statement.
        _columnsLocalAttachments.put("purpose", new TableInfo.Column("purpose", "TEXT", true, 0, "'LEDGER_EVIDENCE'", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalAttachments = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocalAttachments = new HashSet<TableInfo.Index>(2);
        _indicesLocalAttachments.add(new TableInfo.Index("index_local_attachments_state", false, Arrays.asList("state"), Arrays.asList("ASC")));
        // Unique, to match the serverId index created in createAllTables.
        _indicesLocalAttachments.add(new TableInfo.Index("index_local_attachments_serverId", true, Arrays.asList("serverId"), Arrays.asList("ASC")));
        final TableInfo _infoLocalAttachments = new TableInfo("local_attachments", _columnsLocalAttachments, _foreignKeysLocalAttachments, _indicesLocalAttachments);
        final TableInfo _existingLocalAttachments = TableInfo.read(connection, "local_attachments");
        if (!_infoLocalAttachments.equals(_existingLocalAttachments)) {
          return new RoomOpenDelegate.ValidationResult(false, "local_attachments(com.valtavia.daybook.data.LocalAttachmentEntity).\n"
                  + " Expected:\n" + _infoLocalAttachments + "\n"
                  + " Found:\n" + _existingLocalAttachments);
        }
        // The check for recurring_template_create_operations expects 4 columns.
        final Map<String, TableInfo.Column> _columnsRecurringTemplateCreateOperations = new HashMap<String, TableInfo.Column>(4);
        _columnsRecurringTemplateCreateOperations.put("templateId", new TableInfo.Column("templateId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecurringTemplateCreateOperations.put("payloadHash", new TableInfo.Column("payloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecurringTemplateCreateOperations.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecurringTemplateCreateOperations.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRecurringTemplateCreateOperations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRecurringTemplateCreateOperations = new HashSet<TableInfo.Index>(1);
        // Unique on payloadHash, matching createAllTables.
        _indicesRecurringTemplateCreateOperations.add(new TableInfo.Index("index_recurring_template_create_operations_payloadHash", true, Arrays.asList("payloadHash"), Arrays.asList("ASC")));
        final TableInfo _infoRecurringTemplateCreateOperations = new TableInfo("recurring_template_create_operations", _columnsRecurringTemplateCreateOperations, _foreignKeysRecurringTemplateCreateOperations, _indicesRecurringTemplateCreateOperations);
        final TableInfo _existingRecurringTemplateCreateOperations = TableInfo.read(connection, "recurring_template_create_operations");
        if (!_infoRecurringTemplateCreateOperations.equals(_existingRecurringTemplateCreateOperations)) {
          return new RoomOpenDelegate.ValidationResult(false, "recurring_template_create_operations(com.valtavia.daybook.data.RecurringTemplateCreateOperationEntity).\n"
                  + " Expected:\n" + _infoRecurringTemplateCreateOperations + "\n"
                  + " Found:\n" + _existingRecurringTemplateCreateOperations);
        }
        // The check for assistant_action_executions expects all 21 columns and 3 indexes.
        final Map<String, TableInfo.Column> _columnsAssistantActionExecutions = new HashMap<String, TableInfo.Column>(21);
        _columnsAssistantActionExecutions.put("actionId", new TableInfo.Column("actionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("actionType", new TableInfo.Column("actionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("canonicalPayloadHash", new TableInfo.Column("canonicalPayloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("canonicalPayloadJson", new TableInfo.Column("canonicalPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("finalPayloadHash", new TableInfo.Column("finalPayloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("finalPayloadJson", new TableInfo.Column("finalPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("mutationId", new TableInfo.Column("mutationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("confirmationMethod", new TableInfo.Column("confirmationMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("confirmationEvidence", new TableInfo.Column("confirmationEvidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("shopId", new TableInfo.Column("shopId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("chatId", new TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("writerEpoch", new TableInfo.Column("writerEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("datasetEpoch", new TableInfo.Column("datasetEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("authEpoch", new TableInfo.Column("authEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("configurationVersion", new TableInfo.Column("configurationVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("actionCreatedAt", new TableInfo.Column("actionCreatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("actionExpiresAt", new TableInfo.Column("actionExpiresAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssistantActionExecutions.put("confirmedAt", new TableInfo.Column("confirmedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAssistantActionExecutions = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAssistantActionExecutions = new HashSet<TableInfo.Index>(3);
        // The only unique index of the three on this table.
        _indicesAssistantActionExecutions.add(new TableInfo.Index("index_assistant_action_executions_mutationId", true, Arrays.asList("mutationId"), Arrays.asList("ASC")));
        _indicesAssistantActionExecutions.add(new TableInfo.Index("index_assistant_action_executions_confirmedAt", false, Arrays.asList("confirmedAt"), Arrays.asList("ASC")));
        // The four columns and their four ASC orders are compared position by position, so the
        // column order must match.
        _indicesAssistantActionExecutions.add(new TableInfo.Index("index_assistant_action_executions_shopId_userId_deviceId_chatId", false, Arrays.asList("shopId", "userId", "deviceId", "chatId"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoAssistantActionExecutions = new TableInfo("assistant_action_executions", _columnsAssistantActionExecutions, _foreignKeysAssistantActionExecutions, _indicesAssistantActionExecutions);
        final TableInfo _existingAssistantActionExecutions = TableInfo.read(connection, "assistant_action_executions");
        if (!_infoAssistantActionExecutions.equals(_existingAssistantActionExecutions)) {
          return new RoomOpenDelegate.ValidationResult(false, "assistant_action_executions(com.valtavia.daybook.data.AssistantActionExecutionEntity).\n"
                  + " Expected:\n" + _infoAssistantActionExecutions + "\n"
                  + " Found:\n" + _existingAssistantActionExecutions);
        }
        // The check for local_private_state, the last table checked, with 4 columns and no
        // indexes.
        final Map<String, TableInfo.Column> _columnsLocalPrivateState = new HashMap<String, TableInfo.Column>(4);
        _columnsLocalPrivateState.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPrivateState.put("valueJson", new TableInfo.Column("valueJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPrivateState.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPrivateState.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalPrivateState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocalPrivateState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalPrivateState = new TableInfo("local_private_state", _columnsLocalPrivateState, _foreignKeysLocalPrivateState, _indicesLocalPrivateState);
        final TableInfo _existingLocalPrivateState = TableInfo.read(connection, "local_private_state");
        if (!_infoLocalPrivateState.equals(_existingLocalPrivateState)) {
          return new RoomOpenDelegate.ValidationResult(false, "local_private_state(com.valtavia.daybook.data.LocalPrivateStateEntity).\n"
                  + " Expected:\n" + _infoLocalPrivateState + "\n"
                  + " Found:\n" + _existingLocalPrivateState);
        }
        // Reached only when all 17 tables matched. A null message means the check found no
        // difference.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    // Room keeps and uses this delegate. Its methods depend on nothing else in the class except
    // the call to internalInitInvalidationTracker.
    return _openDelegate;
  }

  // Sets up change tracking for the 17 entity tables so that observers can be told when those
  // tables are written to.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no shadow tables and no views.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables exactly. A table missing from this list would
    // never send change notifications to its observers.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "documents", "customers","payments","receivables","document_lines","document_evidence","evidence_review_events","outbox","pending_changes","pending_receivable_effects","pending_customer_edits","sync_state","confirmed_origins","local_attachments","recurring_template_create_operations","assistant_action_executions","local_private_state");
  }

  // Empties the 17 entity tables while keeping their structure. room_master_table is not in the
  // list, so the stored identity survives.
  @Override
  public void clearAllTables() {
    // The false flag agrees with the empty foreign-key sets in onValidateSchema. No table declares
    // a foreign key, so no table has to be cleared before another.
    super.performClear(false, "documents", "customers","payments","receivables","document_lines","document_evidence","evidence_review_events","outbox","pending_changes","pending_receivable_effects","pending_customer_edits","sync_state","confirmed_origins","local_attachments","recurring_template_create_operations","assistant_action_executions","local_private_state");
  }

  // Reports, for each DAO interface, the type converter classes its implementation needs, so Room
  // can make sure they were supplied when the database was built.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converter list comes from the DAO implementation itself. This map changes only when that
    // implementation changes.
    _typeConvertersMap.put(LedgerDao.class, LedgerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalPrivateStateDao.class, LocalPrivateStateDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // The set is empty, so no auto-migration spec is required.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so this class supplies no automatic migrations. Moving an older file up
  // to version 10 does not rely on anything here.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Returns the same LedgerDao every time after the first call. The first check skips the lock
  // once the DAO exists, and the second check inside the lock stops two threads that both saw null
  // from building two instances.
  @Override
  public LedgerDao dao() {
    if (_ledgerDao != null) {
      return _ledgerDao;
    } else {
      // Locks on this database object, the same lock privateDao() uses. Building one DAO can
      // therefore briefly hold up building the other.
      synchronized(this) {
        // Read again under the lock, because another thread may have set the field while this one
        // was waiting.
        if(_ledgerDao == null) {
          _ledgerDao = new LedgerDao_Impl(this);
        }
        return _ledgerDao;
      }
    }
  }

  // Works like dao(), but for LocalPrivateStateDao and its own cache field.
  @Override
  public LocalPrivateStateDao privateDao() {
    if (_localPrivateStateDao != null) {
      return _localPrivateStateDao;
    } else {
      // Shares the lock with dao(), so the two DAOs are never built at the same time.
      synchronized(this) {
        if(_localPrivateStateDao == null) {
          _localPrivateStateDao = new LocalPrivateStateDao_Impl(this);
        }
        return _localPrivateStateDao;
      }
    }
  }
}
