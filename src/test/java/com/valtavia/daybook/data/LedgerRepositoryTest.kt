/*
 * Exercises LedgerRepository over a real local database: posting and reversing sales and expenses,
 * customer edits, openings and collections, evidence review with revisions, the write-permission
 * and 2026 tax-year checks, per-shop separation, and private state split into chunks. A new
 * database is opened before every test and closed after it. Repositories are built over it with
 * fixed lambdas, and only the write permission is varied. Results come from the repository's
 * flows, with first() taking the current value.
 */
package com.valtavia.daybook.data

import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Through LedgerRepository as ui/DaybookApp.kt builds it (local-only), over LedgerDatabaseFactory.openLocal.
@RunWith(RobolectricTestRunner::class)
class LedgerRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val day = LocalDate.of(2026, 3, 10)
    private val date = day.toString()
    private lateinit var db: LedgerDatabase

    private fun open(shop: String = SHOP) = LedgerDatabaseFactory.openLocal(context, USER, shop)

    /**
     * Apart from the database and mayWrite, the arguments are fixed: epoch 1 on DATASET, sync
     * generation 1, false, null and localOnly.
     */
    private fun repository(database: LedgerDatabase = db, mayWrite: () -> Boolean = { true }) = LedgerRepository(
        database,
        { EpochSnapshot(1L, DATASET) },
        mayWrite,
        { SyncGeneration(DATASET, 1L, DATASET) },
        { false },
        { null },
        localOnly = true,
    )

    /**
     * Tests that reopen the database assign the new one to db, so tearDown closes the latest
     * connection.
     */
    @Before fun setUp() { db = open() }

    @After fun tearDown() = db.close()

    /**
     * A customer with no balance row counts as 0, since singleOrNull gives null and the elvis
     * supplies 0.
     */
    private suspend fun LedgerRepository.balanceOf(name: String) = balances.first().singleOrNull { it.customerName == name }?.balance ?: 0L

    @Test
    fun salesExpensesAndTheirReversalsShowInSummaryAndActivities() = runBlocking<Unit> {
        val repo = repository()
        repo.postSale(10_000, 10_000, PaymentMethod.CASH, null, EvidenceType.NONE, date, "커피")
        repo.postSale(20_000, 5_000, PaymentMethod.CARD, "김철수", EvidenceType.CARD_SLIP, date, null)
        repo.postExpense(3_000, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, date, "재료")
        // Sales are 10,000 + 20,000 = 30,000 and the expense is 3,000. Both later fields are
        // 15,000: the 10,000 + 5,000 paid, and the 15,000 unpaid on the card sale, which is also
        // the customer's balance.
        assertEquals(LedgerSummary(30_000, 3_000, 15_000, 15_000), repo.summaryFor(day).first())
        assertEquals(15_000L, repo.balanceOf("김철수"))

        repo.reverseSale(repo.sales.first().single { it.memo == "커피" }, 4_000, date, "환불")
        repo.reverseExpense(repo.expenses.first().single(), 3_000, date, "반품")
        // Reversing 4,000 of the coffee sale and all of the 3,000 expense gives 30,000 − 4,000 =
        // 26,000 and 0. The paid field drops to 15,000 − 4,000 = 11,000, while the credit stays
        // 15,000.
        assertEquals(LedgerSummary(26_000, 0, 11_000, 15_000), repo.summaryFor(day).first())
        assertEquals(setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL"), repo.allActivities.first().map { it.type }.toSet())
        // Five activities: two sales, one expense, and one reversal of each.
        assertEquals(5, repo.allActivities.first().size)
    }

    @Test
    fun customersOpeningCollectionAndItsReversal() = runBlocking<Unit> {
        val repo = repository()
        repo.upsertCustomer(null, "박영희", "010-1234-5678", null, false)
        repo.upsertCustomer(repo.customers.first().single(), "박영희", "010-9999-0000", "단골", false)
        val edited = repo.customers.first().single()
        assertEquals(listOf("010-9999-0000", "단골"), listOf(edited.phone, edited.note))
        // Passing the stored customer to upsert edits it in place, and the edit brings its version
        // to 2.
        assertEquals(2L, edited.version)

        repo.postOpening("박영희", 50_000, date, "이월 장부")
        repo.collect(repo.balances.first().single(), 20_000, PaymentMethod.TRANSFER, date)
        // A 50,000 opening minus a 20,000 collection leaves 30,000, so collecting 30,001 is
        // refused with the message below.
        assertEquals(30_000L, repo.balanceOf("박영희"))
        val tooMuch = repo.balances.first().single()
        assertEquals("외상 잔액을 초과할 수 없습니다.", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.collect(tooMuch, 30_001, PaymentMethod.CASH, date) }
        }.message)

        repo.reverseCollection(repo.reversibleCollections.first().single(), date, "착오 입금")
        // Reversing the collection restores the 50,000. The customer then has three activities:
        // the opening, the collection and its reversal.
        assertEquals(50_000L, repo.balanceOf("박영희"))
        assertEquals(3, repo.customerActivities(edited.id).first().size)
    }

    @Test
    fun reviewingAnExpensesEvidenceRecordsARevision() = runBlocking<Unit> {
        val repo = repository()
        repo.postExpense(11_000, PaymentMethod.CARD, ExpenseBucket.OPERATING_EXPENSE, EvidenceType.NONE, date, "")
        val expense = repo.expenses.first().single()
        // Revision 0 goes in with the review. The reference is stored trimmed, and the record's
        // revision becomes 1, so the second call below, again with 0, fails.
        repo.reviewDocumentEvidence(expense, 0, EvidenceType.CARD_SLIP, " 승인 1234 ", null, null, EvidenceReviewMethod.MANUAL, Deductibility.ELIGIBLE)
        val evidence = repo.effectiveEvidenceRecords.first().single()
        assertEquals(listOf(EvidenceType.CARD_SLIP, "승인 1234", EvidenceReviewStatus.REVIEWED, Deductibility.ELIGIBLE, 1L),
            listOf(evidence.evidenceType, evidence.reference, evidence.reviewStatus, evidence.deductibility, evidence.revision))
        // A second review against the old revision is refused.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.reviewDocumentEvidence(expense, 0, EvidenceType.NONE, null, null, null, EvidenceReviewMethod.MANUAL, Deductibility.UNREVIEWED) }
        }
    }

    @Test
    fun writesNeedPermissionAndTaxSplitsNeedYear2026() = runBlocking<Unit> {
        val refused = assertThrows(IllegalStateException::class.java) {
            // With mayWrite returning false, postSale throws IllegalStateException carrying the
            // permission message.
            runBlocking { repository(mayWrite = { false }).postSale(1_000, 1_000, PaymentMethod.CASH, null, EvidenceType.NONE, date, null) }
        }
        assertEquals("기기 승인과 유효한 사용권이 있어야 새 기록을 입력할 수 있습니다.", refused.message)
        val taxable = TaxDetails(TaxCategory.TAXABLE, 10_000, 1_000, 0, "KR-VAT-2026")
        val outside = assertThrows(IllegalArgumentException::class.java) {
            // The same taxable split of 10,000 + 1,000 is refused for a 2025 date and accepted for
            // a 2026 one, adding 11,000 to that day's sales.
            runBlocking { repository().postSale(11_000, 11_000, PaymentMethod.CASH, null, EvidenceType.NONE, "2025-12-31", null, taxable) }
        }
        assertTrue(outside.message!!.contains("2026"))
        repository().postSale(11_000, 11_000, PaymentMethod.CASH, null, EvidenceType.NONE, date, null, taxable)
        assertEquals(11_000L, repository().summaryFor(day).first().sales)
    }

    @Test
    fun openLocalKeepsOneDatabasePerUserAndShop() = runBlocking<Unit> {
        repository().upsertCustomer(null, "가게손님", null, null, false)
        // The same user on another shop gets separate data, so the customer written under SHOP is
        // absent there.
        val other = open(OTHER_SHOP)
        assertEquals(0, repository(other).customers.first().size)
        other.close()
        db.close()
        // After both databases are closed, reopening the first shop finds the customer again.
        db = open()
        assertEquals(listOf("가게손님"), repository().customers.first().map { it.name })
    }

    @Test
    fun privateStateLongerThanOneChunkReadsBackWhole() = runBlocking<Unit> {
        // 600,000 Korean characters make a value longer than one chunk; value() must return it
        // whole.
        val big = "{\"text\":\"" + "가".repeat(600_000) + "\"}"
        db.privateDao().put(LocalPrivateStateEntity("receipt-chat:1", big, 1L))
        db.privateDao().put(LocalPrivateStateEntity("shop-profile", "{}", 1L))
        assertEquals(big, db.privateDao().value("receipt-chat:1")!!.valueJson)
        // all() returns both keys in order with whole values. Overwriting the long value with "{}"
        // at revision 2 still leaves exactly two keys.
        assertEquals(listOf("receipt-chat:1" to big, "shop-profile" to "{}"), db.privateDao().all().map { it.key to it.valueJson })
        db.privateDao().put(LocalPrivateStateEntity("receipt-chat:1", "{}", 2L))
        assertEquals(listOf("receipt-chat:1", "shop-profile"), db.privateDao().keys())
        // An emoji whose two halves would fall on either side of a chunk boundary.
        val emoji = "{\"text\":\"" + "a".repeat(256 * 1024 - 10) + "😀" + "가".repeat(10) + "\"}"
        // The 9-character prefix plus 262,134 'a's put the emoji's two UTF-16 halves at indexes
        // 262,143 and 262,144, on either side of 256 × 1024.
        db.privateDao().put(LocalPrivateStateEntity("receipt-chat:2", emoji, 1L))
        assertEquals(emoji, db.privateDao().value("receipt-chat:2")!!.valueJson)
    }

    /**
     * OTHER_SHOP pairs with the same USER to open a second, separate database.
     */
    private companion object {
        const val USER = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        const val SHOP = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        const val OTHER_SHOP = "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c6b"
        const val DATASET = "00000000-0000-4000-8000-000000000001"
    }
}
