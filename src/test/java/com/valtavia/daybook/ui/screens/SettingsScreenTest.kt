/*
 * Drives the redesigned settings screen against a SignedInApp through five flows: the credits row,
 * editing the shop profile, the font-size choice, CSV export and a backup restored into an emptied
 * ledger. Each test builds the screen through settings() or its own ComposeHost, acts with tap and
 * type, and waits with await until the expected text appears. File pickers are answered from the
 * picked queue through a replaced ActivityResultRegistry, so a test must queue a result before
 * tapping the button that launches one. Outcomes are also checked through the api, the repository
 * or the shared intent, not only on screen.
 */
package com.valtavia.daybook.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.app.ActivityOptionsCompat
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.ui.theme.DaybookTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h4000dp")
class SettingsScreenTest {
    /**
     * forgetFileProviderRoots runs once, as each test's app is built.
     */
    private val app = SignedInApp().also { TestLedger.forgetFileProviderRoots() }
    private val picked = ArrayDeque<Uri?>()
    /**
     * The business date as text; records are posted with it and CSV rows are matched on it.
     */
    private val today = com.valtavia.daybook.data.currentBusinessDate().toString()

    // Answers each launched picker with the next prepared result, as the system picker would.
    private val results = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // The result is dispatched at launch time; an empty queue makes removeFirst throw
            // NoSuchElementException.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked.removeFirst())
            }
        }
    }

    @After fun tearDown() = app.close()

    /**
     * Builds a fresh host on each call; the backup test calls it twice, so the second screen gets
     * the repository rebuilt by reopenEmpty.
     */
    private fun settings() = ComposeHost {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) {
            DaybookTheme {
                RedesignedSettingsScreen(
                    0, emptyList(), null, null, EnrollmentSnapshot("r-1", app.user.deviceId, app.user.shopId, "t", "ACTIVE"), null,
                    app.repo, app.api, emptyList(), true, app.user, false, null, {}, { _, _ -> }, {}, {}, {},
                )
            }
        }
    }

    /**
     * Captured during composition from LocalOnelCreditsController, so the test can read its state
     * after the screen settles.
     */
    private var credits: OnelCreditsController? = null

    @Test
    fun theOnelCreditsRowShowsTheAccountNotLinkedAtTheServer() {
        val host = ComposeHost {
            OnelCreditsProvider(app.api, app.user.userId, app.user.shopId) {
                credits = LocalOnelCreditsController.current
                RedesignedSettingsScreen(
                    0, emptyList(), null, null, EnrollmentSnapshot("r-1", app.user.deviceId, app.user.shopId, "t", "ACTIVE"), null,
                    app.repo, app.api, emptyList(), true, app.user, false, null, {}, { _, _ -> }, {}, {}, {},
                )
            }
        }
        // await returns the host, so the two waits chain: first the row's title, then its link
        // prompt.
        host.await("ONEL 크레딧").await("크레딧 연결")
        // A newly signed-up account has no link at StandInServer, so the state equals a default
        // Unlinked().
        assertEquals(OnelCreditsUiState.Unlinked(), credits!!.state.value)
    }

    @Test
    fun theShopProfileIsEditedAndReadBack() = runBlocking<Unit> {
        // Written straight into private state before the screen opens, so the profile section
        // loads it.
        app.db.privateDao().put(LocalPrivateStateEntity("shop-profile", """{"id":"${app.user.shopId}","name":"우리가게","business_type":"UNKNOWN","ledger_start_date":"2026-01-01","default_tax_category":"UNKNOWN","version":1}""", 1L))
        val host = settings()
        host.tap("매장 · 세무 정보")
        host.await("우리가게")
        host.type("상호", "새벽떡집")
        host.type("대표자", "홍길동")
        host.type("사업자등록번호", "123-45-67890")
        // Waits for the hint the screen derives from the typed registration number before saving.
        host.await("번호 구조상 개인 과세사업자 범위")
        host.tap("매장 정보 저장")
        host.await("매장 정보를 이 기기에 저장했습니다.")
        val profile = app.api.shopProfile()
        // The registration number is read back as digits only: 123-45-67890 is saved as
        // 1234567890.
        assertEquals(listOf("새벽떡집", "홍길동", "1234567890"), listOf("name", "owner_name", "business_registration_number").map(profile::getString))
    }

    @Test
    fun aProfileWhoseDefaultTaxCategoryIsNullOpensAndSavesWithoutOne() = runBlocking<Unit> {
        // The same profile, but with a JSON null default tax category; saving must leave it null
        // rather than fill one in.
        app.db.privateDao().put(LocalPrivateStateEntity("shop-profile", """{"id":"${app.user.shopId}","name":"우리가게","business_type":"UNKNOWN","ledger_start_date":"2026-01-01","default_tax_category":null,"version":1}""", 1L))
        val host = settings()
        host.tap("매장 · 세무 정보")
        host.await("우리가게")
        host.tap("매장 정보 저장")
        host.await("매장 정보를 이 기기에 저장했습니다.")
        assertTrue(app.api.shopProfile().isNull("default_tax_category"))
    }

    @Test
    fun theFontSizeChoiceChangesTheTextSize() {
        val host = settings()
        host.tap("글자 크기 · 화면")
        host.await("고르면 바로 바뀌어요.")
        // Reads the laid-out font size of the label in pixels through GetTextLayoutResult, which
        // fills the list with exactly one result.
        fun size(): Float = host.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "글자 크기" } == true }.let { node ->
            val layout = mutableListOf<TextLayoutResult>()
            node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            layout.single().layoutInput.run { with(density) { style.fontSize.toPx() } }
        }
        // The asserts treat the opening size as the 1.15 scale. A 23 px reading then expects 26 px
        // after the largest choice and 20 px after the plain one, within 0.05.
        val large = size()
        host.tap("아주 크게")
        // Lets recomposition and layout run, so the next reading sees the new size.
        host.frames()
        assertEquals(large * 1.30f / 1.15f, size(), 0.05f)
        host.tap("보통")
        host.frames()
        assertEquals(large * 1.0f / 1.15f, size(), 0.05f)
    }

    @Test
    fun aCsvExportOfTwoRecordsHasTheirRows() = runBlocking<Unit> {
        // A fully paid 12,000 card sale with a customer and memo, and a 4,500 cash purchase; both
        // must appear as rows in the export.
        app.repo.postSale(12_000, 12_000, PaymentMethod.CARD, "김민수", EvidenceType.CARD_SLIP, today, "떡볶이")
        app.repo.postExpense(4_500, PaymentMethod.CASH, ExpenseBucket.PURCHASE, EvidenceType.NONE, today, "재료")
        val host = settings()
        host.tap("장부 내보내기")
        host.tap("CSV")
        host.tap("공유하기")
        host.await("CSV를 만들었습니다.")
        // The share goes out as a chooser. Its EXTRA_INTENT carries the CSV intent, whose stream
        // URI path is resolved under the cache directory.
        val chooser = shadowOf(host.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val rows = File(app.context.cacheDir, uri.path!!).readText().lines()
        // Rows are quoted fields that begin with a fixed first column, then the date, the record
        // kind and the amount; the expense row ends with its bucket.
        assertTrue(rows.any { it.startsWith("\"문서\",\"$today\",\"SALE\",\"12000\",\"김민수\",\"떡볶이\"") })
        assertTrue(rows.any { it.startsWith("\"문서\",\"$today\",\"EXPENSE\",\"4500\"") && it.endsWith("\"PURCHASE\"") })
    }

    @Test
    fun aBackupMadeFromSettingsRestoresIntoAnEmptyLedger() = runBlocking<Unit> {
        // Gross 30,000 with 10,000 paid leaves the customer owing 20,000, which is the balance
        // checked after the restore.
        app.repo.postSale(30_000, 10_000, PaymentMethod.CASH, "이영희", EvidenceType.NONE, today, "떡 도매")
        // Created empty, so the queued URI points at an existing file for the backup to be written
        // into.
        val backup = File(app.context.cacheDir, "ledger.daybook").apply { createNewFile() }
        var host = settings()
        host.tap("계정 · 기기 백업")
        host.type("백업 암호", "장부-백업-암호-2026")
        // Queued before the tap, because tapping the create button launches the picker that
        // consumes it.
        picked += Uri.fromFile(backup)
        host.tap("새 .daybook 백업 파일 만들기")
        host.await("백업 완료:")

        // Deletes the database and evidence files and rebinds the api, so the restore starts from
        // an empty ledger.
        app.reopenEmpty()
        host = settings()
        host.tap("계정 · 기기 백업")
        picked += Uri.fromFile(backup)
        host.tap(".daybook 파일 선택")
        // index = 1 targets the second of the fields labelled with the backup password.
        host.type("백업 암호", "장부-백업-암호-2026", index = 1)
        host.tap("백업 내용과 호환성 확인")
        host.await("장부 행:")
        // The only toggleable node on screen is clicked directly through its OnClick action.
        host.nodes().single { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        host.type("복원이라고 입력", "복원")
        host.tap("현재 기기에 복원")
        host.await("복원 완료:")
        // The restored sale is seen through the repository rebuilt by reopenEmpty.
        assertEquals(listOf("이영희" to 20_000L), app.repo.balances.first().map { it.customerName to it.balance })
    }
}
