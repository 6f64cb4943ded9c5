/*
 * Sends chat questions through LocalAssistantApi with the app's tool list attached, over a fresh
 * local ledger for each test. Each test checks which tool answered, what it replied and what
 * reached the ledger. Writes take two steps: the first question only drafts and offers choices,
 * and a later question carrying the confirming phrase commits it, subject to the shared deviceKey
 * check. A question that no tool takes goes to the forward lambda, which records it and throws
 * IOException, so forwarded lists exactly what went past the tools.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.network.LocalAssistantApi
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.ui.FontSizeSetter
import com.valtavia.daybook.ui.ThemeSetter
import com.valtavia.daybook.ui.applyShopProfileUpdate
import com.valtavia.daybook.ui.loadShopProfile
import com.valtavia.daybook.ui.theme.DisplayFontSize
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Through LocalAssistantApi's query route, which hands the question to AppChatToolHost over the tool
// list that ui/DaybookApp.kt builds, before the server; over a local-only ledger.
@RunWith(RobolectricTestRunner::class)
class AppChatToolHostTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: LedgerDatabase
    private lateinit var repository: LedgerRepository
    private lateinit var display: DisplayPreferencesStore
    /**
     * Collects each question the host forwards past the tools.
     */
    private val forwarded = mutableListOf<String>()

    /**
     * Each test gets a newly opened ledger and display store, plus a seeded shop profile that the
     * profile-change test later rewrites.
     */
    @Before fun setUp() = runBlocking<Unit> {
        db = LedgerDatabaseFactory.openLocal(context, USER, SHOP)
        repository = LedgerRepository(db, { EpochSnapshot(1L, DATASET) }, { true }, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
        display = DisplayPreferencesStore(context)
        db.privateDao().put(LocalPrivateStateEntity("shop-profile", """{"name":"우리가게","business_type":"INDIVIDUAL_GENERAL","ledger_start_date":"2026-01-01","default_tax_category":"UNKNOWN","version":1}""", 1L))
    }

    @After fun tearDown() { display.close(); db.close() }

    // The list of ui/DaybookApp.kt, in its order; deviceKey is the write check the tools share.
    private fun host(deviceKey: () -> Boolean = { true }) = LocalAssistantApi(db, { forwarded += it.getString("question"); throw IOException("offline") }, { JSONObject() }).apply {
        attachTools(listOf(
            UtilityAppChatTool({ emptyList() }, { emptySet() }, {}),
            SettingsAppChatTool({ loadShopProfile(db) }, { applyShopProfileUpdate(repository, it) }, { display.state.value }, FontSizeSetter(display), ThemeSetter(display), deviceKey, {}),
            RecurringAppChatTool(LocalRecurringApi(db, deviceKey, { EpochSnapshot(1L, DATASET) })),
            TaxAppChatTool(LocalTaxApi(db, deviceKey, actorUserId = { USER }), deviceKey),
            LedgerAppChatTool(repository, db, deviceKey),
            CalculatorAppChatTool(),
            ReadAppChatTool(db),
            UnsupportedAppChatTool(),
        ))
        // Opens chat CHAT before any question, since ask always names CHAT.
        runBlocking { handle("/api/v1/assistant/chats", "POST", JSONObject().put("chat_id", CHAT).put("configuration_version", 1).toString()) }
    }

    /**
     * Each question gets a fresh request id, and the !! fails the test if the route returns null.
     */
    private fun LocalAssistantApi.ask(text: String): JSONObject = runBlocking {
        handle("/api/v1/assistant/query", "POST", JSONObject().put("question", text).put("chat_id", CHAT)
            .put("request_id", UUID.randomUUID().toString()).put("configuration_version", 1).toString())!!
    }

    /**
     * Strips the APP_TOOL_ prefix; intents without it, such as READ, pass through unchanged.
     */
    private val JSONObject.tool get() = getString("intent").removePrefix("APP_TOOL_")
    private val JSONObject.answer get() = getString("answer")
    /**
     * A reply with no clarification gives an empty array, so comparing choices still works.
     */
    private val JSONObject.choices get() = optJSONObject("clarification")?.getJSONArray("choices") ?: JSONArray()

    @Test
    fun saleSaidInWordsIsSavedOnlyAfterConfirmationAndThenRead() = runBlocking<Unit> {
        val chat = host()
        // 3만원 is 3 × 10,000 = 30,000.
        val draft = chat.ask("현금 매출 3만원 기록해줘")
        assertEquals("ledger", draft.tool)
        assertTrue(draft.answer.contains("아직 저장하지 않았습니다"))
        assertEquals("""["확인하고 저장","취소"]""", draft.choices.toString())
        // The draft alone writes nothing.
        assertTrue(repository.sales.first().isEmpty())

        // The confirming phrase is sent as an ordinary question, and the host applies it to the
        // pending draft.
        assertEquals("확인한 내용으로 기기 장부에 저장했습니다.", chat.ask("확인하고 저장").answer)
        assertEquals(listOf(30_000L), repository.sales.first().map { it.grossAmount })

        val read = chat.ask("오늘 매출 알려줘")
        assertEquals("READ", read.tool)
        // The first argument is the failure message, so a failing run prints the whole answer.
        assertTrue(read.answer, read.answer.endsWith("매출은 30,000원입니다."))
    }

    @Test
    fun confirmationWithoutWriteAccessSavesNothing() = runBlocking<Unit> {
        val chat = host(deviceKey = { false })
        chat.ask("카드 매출 12000원 기록해줘")
        val refused = chat.ask("확인하고 저장")
        assertEquals("기기 승인과 유효한 사용권을 확인한 뒤 저장할 수 있습니다.", refused.answer)
        // The refusal offers the same choices again, so the draft stays pending.
        assertEquals("""["확인하고 저장","취소"]""", refused.choices.toString())
        assertTrue(repository.sales.first().isEmpty())
    }

    @Test
    fun draftLeftForAnotherQuestionIsSavedOnlyAfterItIsResumed() = runBlocking<Unit> {
        val chat = host()
        chat.ask("현금 매출 3만원 기록해줘")
        assertEquals("CALCULATOR", chat.ask("3만원 더하기 1500원").tool)
        // Asking about something else in between sets the draft aside, so the confirming phrase
        // now goes to app help and saves nothing.
        assertEquals("APP_HELP", chat.ask("확인하고 저장").tool)
        assertTrue(repository.sales.first().isEmpty())

        // Resuming brings back the 30,000 draft, and the next confirmation saves it.
        assertTrue(chat.ask("이전 작업 계속").answer.contains("매출 30,000원"))
        chat.ask("확인하고 저장")
        assertEquals(1, repository.sales.first().size)
    }

    @Test
    fun customerIsCreatedByChatAndListed() = runBlocking<Unit> {
        val chat = host()
        // The customer flow asks for a phone number first, and skipping it leaves the phone null.
        assertTrue(chat.ask("홍길동 고객 추가해줘").answer.startsWith("전화번호를 알려 주세요."))
        assertTrue(chat.ask("건너뛰기").answer.contains("이름 홍길동"))
        chat.ask("확인하고 저장")
        assertEquals(listOf("홍길동" to null), repository.customers.first().map { it.name to it.phone })
        assertEquals("홍길동", chat.ask("고객 목록 보여줘").getJSONArray("cards").getJSONObject(0).getString("title"))
    }

    @Test
    fun recurringExpenseIsCreatedAndStopped() = runBlocking<Unit> {
        val chat = host()
        val review = chat.ask("월세 고정비 매월 25일 50만원 등록해줘")
        assertEquals("recurring-expense-v1", review.tool)
        assertEquals("""["확인하고 등록","취소"]""", review.choices.toString())
        assertTrue(chat.ask("확인하고 등록").answer.startsWith("월세 고정비 예정을 등록했습니다."))

        // A change shows the old and new amounts. It is cancelled, so the template keeps 500,000
        // when it is stopped next.
        assertTrue(chat.ask("월세 고정비 금액 60만원으로 변경해줘").answer.contains("500,000원 → 600,000원"))
        chat.ask("취소")
        assertTrue(chat.ask("월세 고정비 중지해줘").answer.contains("중지할까요?"))
        assertTrue(chat.ask("확인하고 변경").answer.contains("중지하도록 저장했습니다."))
        // Read straight from LocalRecurringApi: the template is stored under the name 월세 and is
        // inactive.
        val template = LocalRecurringApi(db).handle("/api/v1/recurring/templates", "GET", null)!!.getJSONArray("templates").getJSONObject(0)
        assertEquals("월세" to false, template.getString("name") to template.getBoolean("active"))
    }

    @Test
    fun vatReferenceFormIsCalculatedAndSavedByChat() = runBlocking<Unit> {
        val chat = host()
        val form = chat.ask("부가세 신고서 만들어줘")
        // The form is calculated at once and offers only saving a reference copy.
        assertEquals("TAX_FORM" to """["참고본 저장"]""", form.tool to form.choices.toString())
        chat.ask("참고본 저장")
        // The save answers with a local UI request for a VAT PDF, and its snapshot id can be read
        // back through the tax API.
        val pdf = chat.ask("확인하고 저장").getJSONObject("local_ui_request")
        assertEquals("TAX_PDF" to "VAT_FORM", pdf.getString("type") to pdf.getString("kind"))
        assertEquals(pdf.getString("snapshot_id"), LocalTaxApi(db).handle("/api/v1/tax/snapshots/${pdf.getString("snapshot_id")}", "GET", null)!!.getString("id"))
    }

    @Test
    fun oneTurnToolsAndTheFallThroughToTheServer() {
        val chat = host()
        val sum = chat.ask("3만원 더하기 1500원")
        // 30,000 + 1,500 = 31,500, given as a plain digit string.
        assertEquals("CALCULATOR" to "31500", sum.tool to sum.getJSONArray("facts").getJSONObject(0).getString("value"))

        chat.ask("글씨 크게 해줘")
        assertEquals(DisplayFontSize.LARGE, display.state.value.fontSize)

        // The export is only offered at first; the UI request appears after the confirming phrase.
        assertFalse(chat.ask("장부 PDF로 내보내줘").has("local_ui_request"))
        val export = chat.ask("확인하고 실행").getJSONObject("local_ui_request")
        assertEquals("EXPORT" to "PDF", export.getString("type") to export.getString("format"))

        val hometax = chat.ask("홈택스에 부가세 신고서 제출해줘")
        // Filing to Hometax is not carried out; the help reply points to the FORM screen.
        assertEquals("APP_HELP" to "FORM", hometax.tool to hometax.getString("suggested_screen"))

        // Nothing has been forwarded so far, because every question above was answered by a tool.
        assertTrue(forwarded.isEmpty())
        // The weather question reaches the forward lambda, and its IOException propagates out of
        // ask.
        assertThrows(IOException::class.java) { chat.ask("내일 날씨 어때?") }
        assertEquals(listOf("내일 날씨 어때?"), forwarded)
    }

    @Test
    fun amountsWrittenWithAUnitAndThenDigitsAreReadWhole() = runBlocking<Unit> {
        val chat = host()
        // 3만5000원 is read whole as 30,000 + 5,000 = 35,000.
        assertTrue(chat.ask("현금 매출 3만5000원 기록해줘").answer.contains("매출 35,000원"))
        chat.ask("확인하고 저장")
        assertEquals(listOf(35_000L), repository.sales.first().map { it.grossAmount })
        // 12만5000원 is 120,000 + 5,000 = 125,000.
        assertTrue(chat.ask("관리비 고정비 매월 10일 12만5000원 등록해줘").answer.contains("125,000원"))
    }

    @Test
    fun profileFieldsAreChangedEvenWhenTheirWordsSoundLikeDisplayOrTaxWords() = runBlocking<Unit> {
        val chat = host()
        val shown = display.state.value
        assertEquals("""["확인하고 변경","취소"]""", chat.ask("상호를 하늘식당으로 바꿔줘").choices.toString())
        // Drafting the shop-name change leaves the display settings untouched.
        assertEquals(shown, display.state.value)
        chat.ask("확인하고 변경")
        assertEquals("하늘식당", loadShopProfile(db).getString("name"))
        chat.ask("기본 과세 구분을 면세로 바꿔줘")
        chat.ask("확인하고 변경")
        // 면세 is stored as EXEMPT.
        assertEquals("EXEMPT", loadShopProfile(db).getString("default_tax_category"))
    }

    @Test
    fun cashFlowCountsEveryPaymentAndSavedTaxCalculationsCanBeAskedFor() = runBlocking<Unit> {
        val chat = host()
        chat.ask("현금 매출 3만원 기록해줘")
        chat.ask("확인하고 저장")
        chat.ask("카드 매출 12000원 기록해줘")
        chat.ask("확인하고 저장")
        val flow = chat.ask("이번 달 현금흐름 알려줘")
        // 30,000 cash plus 12,000 card is 42,000, so card payments count toward cash flow.
        assertTrue(flow.answer, flow.answer.contains("42,000원"))
        val saved = chat.ask("저장된 세금 계산 보여줘")
        assertEquals("READ", saved.tool)
    }

    @Test
    fun calculatorKeepsASumTogetherAndReadsPricesPerItem() {
        val chat = host()
        // (10 + 5) × 2 = 30: the sum is kept together before multiplying.
        assertEquals("30", chat.ask("10+5에 2를 곱해줘").getJSONArray("facts").getJSONObject(0).getString("value"))
        // 5,000 per item × 3 items = 15,000.
        assertEquals("15000", chat.ask("5천원짜리 3개 계산해줘").getJSONArray("facts").getJSONObject(0).getString("value"))
        // 1만 5천 is read as one number, 15,000, and 15,000 + 2,000 = 17,000.
        assertEquals("17000", chat.ask("1만 5천 더하기 2천 계산해줘").getJSONArray("facts").getJSONObject(0).getString("value"))
    }

    private companion object {
        /**
         * Fixed ids shared by the ledger, the repository and the chat. DATASET is passed as both
         * the first and third argument of SyncGeneration.
         */
        const val USER = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        const val SHOP = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        const val DATASET = "00000000-0000-4000-8000-000000000001"
        const val CHAT = "2b3c4d5e-6f70-4811-9a2b-3c4d5e6f7081"
    }
}
