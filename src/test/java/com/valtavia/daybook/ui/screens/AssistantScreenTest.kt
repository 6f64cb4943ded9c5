/*
 * Runs the chat screen against a MockWebServer that plays the private-processing server, with the
 * app's chat tools attached to a device ledger. serve must run before chatScreen builds the
 * ledger, because the server's address reaches the app only through a system property. ask fills
 * the chat's text field and fires its send action. chatScreen waits for the connected label before
 * it returns. Every question that reaches the server is recorded in questions, so a test can tell
 * server answers from answers made on the device.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.network.ServerEndpoint
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.ui.FontSizeSetter
import com.valtavia.daybook.ui.ThemeSetter
import com.valtavia.daybook.ui.applyShopProfileUpdate
import com.valtavia.daybook.ui.assistant.CalculatorAppChatTool
import com.valtavia.daybook.ui.assistant.LedgerAppChatTool
import com.valtavia.daybook.ui.assistant.ReadAppChatTool
import com.valtavia.daybook.ui.assistant.RecurringAppChatTool
import com.valtavia.daybook.ui.assistant.SettingsAppChatTool
import com.valtavia.daybook.ui.assistant.TaxAppChatTool
import com.valtavia.daybook.ui.assistant.UnsupportedAppChatTool
import com.valtavia.daybook.ui.assistant.UtilityAppChatTool
import com.valtavia.daybook.ui.loadShopProfile
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The chat screen over DaybookApi bound to the device ledger with the app's chat tools; the
// private-processing server is a MockWebServer that answers as stubs/StandInServer does.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h4000dp")
class AssistantScreenTest {
    /**
     * The dispatcher below and the assertions share these fields, so one server and one question
     * log serve each test.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Only the query endpoint appends here, once per question it receives, in arrival order.
     */
    private val questions = mutableListOf<String>()
    private val display = DisplayPreferencesStore(context)
    /**
     * Set by chatScreen; tearDown closes its database, so every test must call chatScreen first.
     */
    private lateinit var ledger: ScreenLedger

    /**
     * Clears the base URL property so a later test does not point at this server once it has shut
     * down.
     */
    @After fun tearDown() {
        ledger.db.close()
        display.close()
        System.clearProperty(ServerEndpoint.API_BASE_URL_PROPERTY)
        server.shutdown()
    }

    /**
     * Answers by path after the /daybook prefix is stripped: the status path reports the service
     * as enabled, and the query path records the question and echoes its request_id and
     * local_chat_id. Any other path gets a 404 with a NOT_FOUND body.
     */
    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val reply = when (request.path!!.removePrefix("/daybook")) {
                "/api/v1/private-processing/status" -> JSONObject().put("provider", "TALKDOCU").put("enabled", true)
                    .put("service_mode", "FREE_BETA").put("configuration_version", 1).put("room_label", "대체 서버")
                "/api/v1/private-processing/query" -> JSONObject(request.body.readUtf8()).let { query ->
                    questions += query.getString("question")
                    // The reply repeats the request's identifiers and the question itself, so a
                    // test can match an answer to the exact text sent.
                    JSONObject().put("retention", "TRANSIENT").put("request_id", query.getString("request_id"))
                        .put("chat_id", query.getString("local_chat_id")).put("answer", "대체 서버의 답변입니다. 질문: ${query.getString("question")}")
                        .put("intent", "GENERAL_QUESTION").put("facts", JSONArray()).put("period", JSONObject.NULL)
                        .put("data_as_of", Instant.now().toString()).put("limitations", JSONArray()).put("source_links", JSONArray())
                        .put("sources", JSONArray()).put("cards", JSONArray()).put("proposed_actions", JSONArray()).put("clarification", JSONObject.NULL)
                        .put("suggested_screen", "ASSISTANT").put("provider", "TALKDOCU").put("service_mode", "FREE_BETA")
                        .put("configuration_version", query.optInt("configuration_version", 1)).put("response_version", 2)
                }
                    else -> return MockResponse().setResponseCode(404).setBody("""{"code":"NOT_FOUND"}""")
                }
                return MockResponse().setBody(reply.toString())
            }
        }
        server.start()
        // Set after start, so the URL carries the port the server is bound to.
        System.setProperty(ServerEndpoint.API_BASE_URL_PROPERTY, server.url("/daybook").toString())
    }

    /**
     * Fills the first node that accepts SetText and pumps once so the field holds the text. It
     * then invokes the first node with an IME action, which sends the message.
     */
    private fun ComposeHost.ask(text: String) {
        // The first settable-text node is taken to be the chat input, so adding another text field
        // earlier in the tree would redirect every ask.
        val field = allNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pump()
        // The keyboard's send action, which the send button shares.
        allNodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!.invoke()
        pump()
    }

    private fun chatScreen(): ComposeHost {
        serve()
        // The two lambdas route the screen's query and status calls through the api with the fixed
        // user and shop.
        ledger = ScreenLedger(
            context, "2026-03-10",
            process = { api -> { query -> api.privateProcessingQuery(query, ScreenLedger.USER, ScreenLedger.SHOP) } },
            status = { api -> { api.privateProcessingStatus(ScreenLedger.USER, ScreenLedger.SHOP) } },
        )
        val db = ledger.db
        // A second repository over the same database, used by the settings and ledger tools, so a
        // save made through chat lands in the ledger that the read tools query.
        val repository = LedgerRepository(db, { EpochSnapshot(1L, ScreenLedger.DATASET) }, { true }, { SyncGeneration(ScreenLedger.DATASET, 1L, ScreenLedger.DATASET) }, { false }, { null }, localOnly = true)
        // The tool list of ui/DaybookApp.kt, in its order.
        ledger.local.attachAssistantTools(listOf(
            UtilityAppChatTool({ emptyList() }, { emptySet() }, {}),
            SettingsAppChatTool({ loadShopProfile(db) }, { applyShopProfileUpdate(repository, it) }, { display.state.value }, FontSizeSetter(display), ThemeSetter(display), { true }, {}),
            RecurringAppChatTool(LocalRecurringApi(db, { true }, { EpochSnapshot(1L, ScreenLedger.DATASET) })),
            TaxAppChatTool(LocalTaxApi(db, { true }, actorUserId = { ScreenLedger.USER }), { true }),
            LedgerAppChatTool(repository, db, { true }),
            CalculatorAppChatTool(),
            ReadAppChatTool(db),
            UnsupportedAppChatTool(),
        ))
        // The assistant's two callbacks do nothing; these tests observe only the transcript and
        // questions.
        val host = ComposeHost { AssistantScreen(ledger.api, {}, {}) }
        host.await("the connection status") { host.shows("톡도큐 연결됨") }
        return host
    }

    /**
     * Covers three paths in order: a blank message sends nothing, arithmetic is answered on the
     * device, and a general question goes to the server exactly once.
     */
    @Test
    fun chatAnswersFromTheCalculatorAndTheServerAndSendsNoEmptyQuestion() {
        val host = chatScreen()
        // Three spaces: the greeting must stay and the server must see no question.
        host.ask("   ")
        assertTrue(host.shows("무엇을 도와드릴까요? 장부 조회와 기록, 계산, 거래처, 설정 변경을 말로 요청해 주세요."))
        assertEquals(emptyList<String>(), questions)

        host.ask("2+3")
        host.await("the calculator's answer") { host.shows("2+3 = 5") }
        // The user's own message stays in the transcript beside the answer.
        assertTrue(host.shows("2+3"))
        // The calculator's answer came without any server call.
        assertEquals(emptyList<String>(), questions)

        host.ask("내일 날씨 어때?")
        host.await("the server's answer") { host.shows("대체 서버의 답변입니다. 질문: 내일 날씨 어때?") }
        assertEquals(listOf("내일 날씨 어때?"), questions)
    }

    /**
     * A write request yields a confirm button; pressing it saves 30,000원 to the device ledger.
     * Reading today's sales back then yields a card whose table has 항목 and 값 headers and the saved
     * amount.
     */
    @Test
    fun anAppToolsChoiceIsAButtonThatSendsItAndAReadCardLabelsItsCells() {
        val host = chatScreen()
        host.ask("현금 매출 3만원 기록해줘")
        host.await("the confirm choice") { host.shows("확인하고 저장") }
        host.press("확인하고 저장")
        host.await("the saved answer") { host.shows("확인한 내용으로 기기 장부에 저장했습니다.") }

        host.ask("오늘 매출 얼마야")
        host.await("the read card") { host.shows("기기 장부 조회") }
        // On failure the message lists every text on screen.
        assertTrue(host.screenTexts().toString(), host.shows("항목") && host.shows("값") && host.shows("30,000원"))
    }
}
