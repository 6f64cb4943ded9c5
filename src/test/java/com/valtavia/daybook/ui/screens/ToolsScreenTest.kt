/*
 * Runs the product tools screen over a SignedInApp through two flows. One imports a CSV,
 * previewing and confirming it. The other creates recurring expense templates, records and stops
 * them, and recreates one after a cancelled edit. The screen gets the app's api, attachment and
 * recurring repositories with writing allowed, and file pickers are answered from the picked queue
 * in launch order. Outcomes are checked in the ledger's expenses and the api's template list as
 * well as in the shown messages.
 */
package com.valtavia.daybook.ui.screens

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.RecurringTemplateInput
import com.valtavia.daybook.ui.ComposeHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h4000dp")
class ToolsScreenTest {
    private val app = SignedInApp()
    /**
     * Typed Any? so any picker output can be queued; each launch removes one entry, so queue one
     * before each picker tap.
     */
    private val picked = ArrayDeque<Any?>()

    // Answers each launched picker with the next prepared result, as the system picker would.
    private val results = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked.removeFirst())
            }
        }
    }

    /**
     * Built as the test instance is made, after app and results, which its content reads.
     */
    private val host = ComposeHost {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) {
            ProductToolsScreen(app.api, app.attachments, app.recurring, true, app.sessions, app.scopeKey, {}, {})
        }
    }

    @After fun tearDown() = app.close()

    /**
     * Writes the header line and then the given rows into a cache file, and returns its file URI
     * for the picker.
     */
    private fun csv(name: String, rows: String): Uri = Uri.fromFile(
        File(app.context.cacheDir, name).apply { writeText("record_type,business_date,gross_amount,payment_method,expense_bucket,customer_id,memo\n$rows") },
    )

    @Test
    fun aCsvWithABadRowIsReportedAndTwoGoodRowsArePreviewedThenConfirmed() = runBlocking<Unit> {
        val good = "EXPENSE,2026-03-02,12000,CASH,PURCHASE,,채소\nEXPENSE,2026-03-03,8000,CARD,OPERATING_EXPENSE,,전기\n"
        picked += csv("bad.csv", good + "EXPENSE,2026-03-04,만원,CASH,PURCHASE,,쌀\n")
        host.tap("CSV 선택·미리보기")
        host.await("전체 3행 · 정상 2행 · 오류 1행").await("4행: INVALID_GROSS_AMOUNT")

        // A second file holding only the good rows replaces the preview.
        picked += csv("good.csv", good)
        host.tap("CSV 선택·미리보기")
        host.await("전체 2행 · 정상 2행 · 오류 0행")
        // The acknowledgement is ticked before the confirm tap.
        host.tap("미리보기 내용을 확인했습니다.")
        host.tap("이 미리보기로 장부 확정")
        host.await("CSV 2행을 확정했습니다.")
        // Compared as a set of gross amounts, so order does not matter.
        assertEquals(setOf(12_000L, 8_000L), app.repo.expenses.first().map { it.grossAmount }.toSet())
    }

    @Test
    fun aRecurringExpenseIsCreatedItsOccurrenceRecordedThenStopped() = runBlocking<Unit> {
        val today = currentBusinessDate()
        host.type("고정비 이름", "월세")
        host.type("예정 금액", "500000")
        // Using today's day of month makes an occurrence due today, so it is listed right after
        // saving.
        host.type("매월 일자", today.dayOfMonth.toString())
        host.tap("고정비 예정 저장")
        host.await("월세 · 매월 ${today.dayOfMonth}일 · 500,000원").await("$today 월세 · 예정 500,000원")

        host.tap("지출 기록")
        // 480,000 replaces the planned 500,000 and is the amount posted.
        host.type("실제 금액", "480000")
        host.tap("검토한 금액으로 확정")
        host.await("고정비 예정을 실제 지출로 한 번 기록했습니다.")
        assertEquals(listOf(480_000L), app.repo.expenses.first().map { it.grossAmount })
        // Once recorded, today's planned occurrence leaves the list.
        host.awaitGone("$today 월세 · 예정")

        host.tap("중지")
        host.await("다음 달부터 고정비 예정을 중지합니다.")
        // Stopping takes effect from the start of next month, read back as the template's
        // effectiveFromMonth.
        assertEquals(nextMonthStart(), app.api.recurringTemplates().single().effectiveFromMonth)
    }

    @Test
    fun aTemplateMadeAfterAnEditIsCancelledStartsTodayInTheDefaultBucket() = runBlocking<Unit> {
        // Created directly through the repository with the PURCHASE bucket and an early start
        // date, then loaded onto the screen by refreshing.
        app.recurring.create(RecurringTemplateInput(name = "보험", amount = 90_000, bucket = ExpenseBucket.PURCHASE, monthlyDay = 1, startDate = "2026-01-01"))
        host.tap("새로고침")
        host.await("보험 · 매월 1일 · 90,000원")
        host.tap("수정")
        // Cancelling the edit must clear its values: the next template starts today in
        // OPERATING_EXPENSE, not with the edited template's bucket or start date.
        host.tap("취소")
        host.type("고정비 이름", "월세")
        host.type("예정 금액", "500000")
        host.tap("고정비 예정 저장")
        host.await("월세 · 매월 1일 · 500,000원")
        val made = app.api.recurringTemplates().single { it.name == "월세" }
        assertEquals(currentBusinessDate().toString() to ExpenseBucket.OPERATING_EXPENSE, made.startDate to made.bucket)
    }
}
