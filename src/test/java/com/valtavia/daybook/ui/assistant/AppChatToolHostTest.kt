package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.ui.FontSizeSetter
import com.valtavia.daybook.ui.ThemeSetter
import com.valtavia.daybook.ui.applyShopProfileUpdate
import com.valtavia.daybook.ui.loadShopProfile
import com.valtavia.daybook.ui.theme.DisplayFontSize
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Through AppChatToolHost with the tool list that ui/DaybookAppKt.2 builds, over a local-only ledger.
@RunWith(RobolectricTestRunner::class)
class AppChatToolHostTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: LedgerDatabase
    private lateinit var repository: LedgerRepository
    private lateinit var display: DisplayPreferencesStore
    private var requests = 0

    @Before fun setUp() = runBlocking<Unit> {
        db = LedgerDatabaseFactory.openLocal(context, USER, SHOP)
        repository = LedgerRepository(db, { EpochSnapshot(1L, DATASET) }, { true }, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
        display = DisplayPreferencesStore(context)
        db.privateDao().put(LocalPrivateStateEntity("shop-profile", """{"name":"우리가게","business_type":"INDIVIDUAL_GENERAL","ledger_start_date":"2026-01-01","default_tax_category":"UNKNOWN","version":1}""", 1L))
    }

    @After fun tearDown() { display.close(); db.close() }

    // The list of ui/DaybookAppKt.2, in its order; deviceKey is the write check the tools share.
    private fun host(deviceKey: () -> Boolean = { true }) = AppChatToolHost(db, listOf(
        UtilityAppChatTool({ emptyList() }, { emptySet() }, {}),
        SettingsAppChatTool({ loadShopProfile(db) }, { applyShopProfileUpdate(repository, it) }, { display.state.value }, FontSizeSetter(display), ThemeSetter(display), deviceKey, {}),
        RecurringAppChatTool(LocalRecurringApi(db, deviceKey, { EpochSnapshot(1L, DATASET) })),
        TaxAppChatTool(LocalTaxApi(db, deviceKey, actorUserId = { USER }), deviceKey),
        LedgerAppChatTool(repository, db, deviceKey),
        CalculatorAppChatTool(),
        ReadAppChatTool(db),
        UnsupportedAppChatTool(),
    ))

    private fun AppChatToolHost.ask(text: String) = runBlocking { handle(text, "chat-1", "request-${++requests}") }

    @Test
    fun saleSaidInWordsIsSavedOnlyAfterConfirmationAndThenRead() = runBlocking<Unit> {
        val chat = host()
        val (tool, draft) = chat.ask("현금 매출 3만원 기록해줘")!!
        assertEquals("ledger", tool)
        assertTrue(draft.answer.contains("아직 저장하지 않았습니다"))
        assertEquals(listOf("확인하고 저장", "취소"), draft.options)
        assertTrue(repository.sales.first().isEmpty())

        assertEquals("확인한 내용으로 기기 장부에 저장했습니다.", chat.ask("확인하고 저장")!!.second.answer)
        assertEquals(listOf(30_000L), repository.sales.first().map { it.grossAmount })

        val (readTool, read) = chat.ask("오늘 매출 알려줘")!!
        assertEquals("READ", readTool)
        assertTrue(read.answer, read.answer.endsWith("매출은 30,000원입니다."))
    }

    @Test
    fun confirmationWithoutWriteAccessSavesNothing() = runBlocking<Unit> {
        val chat = host(deviceKey = { false })
        chat.ask("카드 매출 12000원 기록해줘")
        val refused = chat.ask("확인하고 저장")!!.second
        assertEquals("기기 승인과 유효한 사용권을 확인한 뒤 저장할 수 있습니다.", refused.answer)
        assertEquals("ledger", refused.pending?.optString("tool"))
        assertTrue(repository.sales.first().isEmpty())
    }

    @Test
    fun draftLeftForAnotherQuestionIsSavedOnlyAfterItIsResumed() = runBlocking<Unit> {
        val chat = host()
        chat.ask("현금 매출 3만원 기록해줘")
        assertEquals("CALCULATOR", chat.ask("3만원 더하기 1500원")!!.first)
        assertEquals("APP_HELP", chat.ask("확인하고 저장")!!.first)
        assertTrue(repository.sales.first().isEmpty())

        assertTrue(chat.ask("이전 작업 계속")!!.second.answer.contains("매출 30,000원"))
        chat.ask("확인하고 저장")
        assertEquals(1, repository.sales.first().size)
    }

    @Test
    fun customerIsCreatedByChat() = runBlocking<Unit> {
        val chat = host()
        assertTrue(chat.ask("홍길동 고객 추가해줘")!!.second.answer.startsWith("전화번호를 알려 주세요."))
        assertTrue(chat.ask("건너뛰기")!!.second.answer.contains("이름 홍길동"))
        chat.ask("확인하고 저장")
        assertEquals(listOf("홍길동" to null), repository.customers.first().map { it.name to it.phone })
    }

    @Test
    fun recurringExpenseIsCreatedAndStopped() = runBlocking<Unit> {
        val chat = host()
        val (tool, review) = chat.ask("월세 고정비 매월 25일 50만원 등록해줘")!!
        assertEquals("recurring-expense-v1", tool)
        assertEquals(listOf("확인하고 등록", "취소"), review.options)
        assertTrue(chat.ask("확인하고 등록")!!.second.answer.startsWith("월세 고정비 예정을 등록했습니다."))

        assertTrue(chat.ask("월세 고정비 금액 60만원으로 변경해줘")!!.second.answer.contains("500,000원 → 600,000원"))
        chat.ask("취소")
        assertTrue(chat.ask("월세 고정비 중지해줘")!!.second.answer.contains("중지할까요?"))
        assertTrue(chat.ask("확인하고 변경")!!.second.answer.contains("중지하도록 저장했습니다."))
        val template = LocalRecurringApi(db).handle("/api/v1/recurring/templates", "GET", null)!!.getJSONArray("templates").getJSONObject(0)
        assertEquals("월세", template.getString("name"))
        assertEquals(false, template.getBoolean("active"))
    }

    @Test
    fun vatReferenceFormIsCalculatedAndSavedByChat() = runBlocking<Unit> {
        val chat = host()
        val (tool, form) = chat.ask("부가세 신고서 만들어줘")!!
        assertEquals("TAX_FORM" to listOf("참고본 저장"), tool to form.options)
        chat.ask("참고본 저장")
        val pdf = chat.ask("확인하고 저장")!!.second.uiRequest!!
        assertEquals("TAX_PDF" to "VAT_FORM", pdf.getString("type") to pdf.getString("kind"))
        assertEquals(pdf.getString("snapshot_id"), LocalTaxApi(db).handle("/api/v1/tax/snapshots/${pdf.getString("snapshot_id")}", "GET", null)!!.getString("id"))
    }

    @Test
    fun oneTurnToolsAndTheFallThrough() {
        val chat = host()
        val (calculator, sum) = chat.ask("3만원 더하기 1500원")!!
        assertEquals("CALCULATOR", calculator)
        assertEquals("31500", sum.facts.getJSONObject(0).getString("value"))

        chat.ask("글씨 크게 해줘")
        assertEquals(DisplayFontSize.LARGE, display.state.value.fontSize)

        assertNull(chat.ask("장부 PDF로 내보내줘")!!.second.uiRequest)
        val export = chat.ask("확인하고 실행")!!.second.uiRequest!!
        assertEquals("EXPORT" to "PDF", export.getString("type") to export.getString("format"))

        val (unsupported, hometax) = chat.ask("홈택스에 부가세 신고서 제출해줘")!!
        assertEquals("APP_HELP" to "FORM", unsupported to hometax.suggestedScreen)

        assertNull(chat.ask("내일 날씨 어때?"))
    }

    private companion object {
        const val USER = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        const val SHOP = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        const val DATASET = "00000000-0000-4000-8000-000000000001"
    }
}
