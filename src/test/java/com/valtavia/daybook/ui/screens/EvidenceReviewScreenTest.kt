/*
 * Posts one card expense with no evidence and reviews it on the evidence screen. Along the way, a
 * photo attempt with no camera app must surface a failure message, and the review must choose a
 * tax invoice, mark it deductible and enter a reference. After saving, the test polls the
 * repository until the single effective evidence record carries all four values.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp")
class EvidenceReviewScreenTest {
    @Test
    fun anExpensesEvidenceIsReviewedAndSaved() {
        // Must precede the DeviceKeyStore built for the api.
        FakeAndroidKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        val ledger = LedgerFixture()
        val api = DaybookApi(DeviceKeyStore(), SecureSessionStore(context), { "ab".repeat(32) })
        // Attachments stay local and are keyed by the same user and shop ids the fixture opens its
        // ledger with.
        val attachments = ReceiptAttachmentRepository(context, ledger.db, api, localOnly = true, scopeKey = LocalAccountScope.key("6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b", "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"))
        val expenses = runBlocking {
            // Posted with EvidenceType.NONE, so the expense starts out needing review.
            ledger.repo.postExpense(33_000, PaymentMethod.CARD, ExpenseBucket.PURCHASE, EvidenceType.NONE, ledger.today, "포장재")
            ledger.repo.expenses.first()
        }
        val host = LedgerHost { EvidenceReviewScreen(expenses, ledger.repo, attachments, true, {}) }
        // Opens the review form for the one expense.
        host.click("확인하기")
        // With no camera app to take the picture, the photo button reports it instead of crashing.
        shadowOf(context).checkActivities(true)
        host.click("사진 찍기")
        // The failure message appears after the intent fails, so the test waits for it.
        host.await { "저장하지 못했습니다." in host.text() }
        host.click("세금계산서")
        host.click("공제 가능")
        host.type("증빙 번호", "2026-0001")
        host.click("확인 완료로 저장")
        // singleOrNull makes the check fail if the save produced a second record as well as if it
        // produced none.
        host.await {
            runBlocking { ledger.repo.effectiveEvidenceRecords.first() }.singleOrNull()?.let {
                it.reviewStatus == EvidenceReviewStatus.REVIEWED && it.evidenceType == EvidenceType.TAX_INVOICE &&
                    it.deductibility == Deductibility.ELIGIBLE && it.reference == "2026-0001"
            } == true
        }
        ledger.close()
    }
}
