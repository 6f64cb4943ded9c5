/*
 * Exercises the document-photo chat end to end against a MockWebServer whose recognize route
 * builds a draft from the request's kind and hash. ReceiptChatController and
 * BusinessRegistrationChatController share one ledger database, one attachment repository and one
 * recognizer lambda that posts through the signed-in API. Each test picks the same picture, sends
 * it with a message, waits for a record to reach REVIEW, then confirms it and checks the expense
 * or shop profile it wrote and the matching outbox row. Compose screens are driven through
 * semantics actions, and awaitMain pumps the main looper while network work finishes on other
 * threads.
 */
package com.valtavia.daybook.ui.assistant

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.ui.screens.AssistantScreen
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A document photo goes to private-processing/recognize (answered as ENDPOINTS.md says),
// is reviewed in the chat and saved, with the controllers built as ui/DaybookApp.kt builds them.
@RunWith(RobolectricTestRunner::class)
class DocumentChatTest {
    /**
     * Robolectric's application context, used for the database, key store stubs and the cache file
     * of the picked photo.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val db = TestLedger.open(context)
    private val repository: LedgerRepository = TestLedger.repository(db)
    /**
     * Every recognize request body is kept in arrival order, so a test can count recognitions and
     * read the kind and MIME type that were sent.
     */
    private val recognized = mutableListOf<JSONObject>()
    private val server = SignedInApi(context, db) { request, path -> recognize(request, path) }
    private val attachments = ReceiptAttachmentRepository(
        context, db, server.api, localOnly = true, scopeKey = LocalAccountScope.key(TestLedger.USER, TestLedger.SHOP),
    )
    /**
     * Controllers launch their work on the main thread through this scope; it is cancelled in
     * tearDown before the server and database close.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private val chatId = UUID.randomUUID().toString()
    /**
     * Eight fixed header bytes followed by 64 bytes counting from 0 to 63. The first test expects
     * the recognition request for this picture to carry image/png.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64) { it.toByte() }

    /**
     * Compose's process-wide main dispatcher must point at this test's looper before any
     * ComposeHost composes, or dialog windows and effects never run.
     */
    init {
        refreshComposeMainDispatcher()
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
        db.close()
    }

    /**
     * The status route reports the service as enabled, so the chat can offer recognition. The
     * recognize route answers with a draft. Any other path gets a 404 with a NOT_FOUND code.
     */
    private fun recognize(request: RecordedRequest, path: String): MockResponse {
        if (path == "/api/v1/private-processing/status") return MockResponse().setBody("""{"provider":"TALKDOCU","enabled":true,"service_mode":"FREE_BETA","configuration_version":4}""")
        if (path != "/api/v1/private-processing/recognize") return MockResponse().setResponseCode(404).setBody("""{"code":"NOT_FOUND"}""")
        // Reading the body consumes it, so the parsed object is recorded here and reused below.
        val body = JSONObject(request.body.readUtf8()).also(recognized::add)
        val sha = body.getString("sha256")
        val draft = JSONObject().put("schema_version", 1).put("review_required", true).put("source_sha256", sha)
        // The request's kind alone decides the draft: OCR_RECEIPT gets a receipt draft, and every
        // other kind gets a business-registration draft aimed at the test shop.
        if (body.getString("kind") == "OCR_RECEIPT") {
            draft.put("draft_type", "OCR_RECEIPT_DRAFT").put("gross_amount", "12000").put("business_date", "2026-03-02")
                .put("payment_method", "CARD").put("merchant", "한빛식자재").put("document_type", "CARD_SLIP")
                .put("transaction_type", "NORMAL")
        } else {
            draft.put("draft_type", "OCR_BUSINESS_REGISTRATION_DRAFT").put("target_type", "SHOP_PROFILE")
                .put("target_shop_id", TestLedger.SHOP).put("requested_by_user_id", TestLedger.USER)
                .put("requested_by_device_id", SignedInApi.DEVICE).put("document_type", "BUSINESS_REGISTRATION_CERTIFICATE")
                .put("business_name", "한빛분식").put("owner_name", "김한빛").put("business_registration_number", "1234567890")
        }
        // The reply echoes the request's id, kind and hash, so each response matches the request
        // that produced it.
        val reply = JSONObject().put("request_id", body.getString("request_id")).put("kind", body.getString("kind"))
            .put("source_sha256", sha).put("retention", "TRANSIENT").put("draft", draft)
        return MockResponse().setBody(reply.toString())
    }

    /**
     * Each call rewrites the same bytes to the same cache file, so repeated picks have identical
     * content and an identical hash.
     */
    private fun picked(): Uri = Uri.fromFile(File(context.cacheDir, "receipt.png").apply { writeBytes(png) })

    private suspend fun recognizeWith(request: JSONObject) = server.api.privateProcessingRecognition(request, TestLedger.USER, TestLedger.SHOP)


    @Test
    fun aPngReceiptIsRecognizedAfterConsentReviewedAndSavedAsAnExpense() {
        val controller = ReceiptChatController(
            ReceiptChatStore(db, repository) {}, "consent", attachments, { recognizeWith(it) }, {}, scope,
        )
        // Selecting a photo only stages it. Nothing is recognized until sendPhoto runs after
        // consent.
        runBlocking { controller.selectPhoto(picked()) }
        var consented by mutableStateOf(false)
        val consent = ComposeHost {
            // Accepting sets consented, which removes the dialog from composition, and launches
            // the send with a purchase-receipt message.
            if (!consented) ReceiptChatConsentDialog({ consented = true; controller.launchAction { controller.sendPhoto(chatId, "식자재 지출 영수증이야") } }, {})
        }
        // Nothing is sent to the recognizer before the user consents.
        assertTrue(recognized.isEmpty())
        consent.click("동의하고 인식")
        // Review begins only when the single record is in REVIEW and the controller has stopped
        // dispatching.
        awaitMain { controller.records.singleOrNull()?.status == ReceiptChatStatus.REVIEW && !controller.dispatching }
        assertEquals(listOf("OCR_RECEIPT", "image/png"), recognized.single().let { listOf(it.getString("kind"), it.getString("mime_type")) })

        val record = controller.records.single()
        val review = ComposeHost { ReceiptChatActions(controller.records.single(), controller) { controller.launchAction(it) } }
        review.click("확인하고 저장")
        awaitMain { controller.records.single().status == ReceiptChatStatus.SAVED && !controller.dispatching }

        val expense = runBlocking { repository.expenses.first() }.single()
        // The draft's 12000 string becomes 12,000 as a Long. The receipt lands in the PURCHASE
        // bucket, and its memo names the merchant from the draft.
        assertEquals(listOf(12_000L, "2026-03-02", ExpenseBucket.PURCHASE, "영수증 발행처: 한빛식자재"),
            listOf(expense.grossAmount, expense.businessDate, expense.expenseBucket, expense.memo))
        // The expense is queued for sync under the same mutation id that the chat record holds.
        assertEquals(controller.records.single().mutationId, runBlocking { db.dao().allOutbox() }.single { it.operation == "POST_EXPENSE" }.mutationId)
        // The same file again is marked saved from the marker, with no second recognition or post.
        runBlocking {
            controller.selectPhoto(picked())
            controller.sendPhoto(chatId, "이 영수증 확인해줘")
        }
        assertEquals(1, recognized.size)
        assertEquals(1, runBlocking { repository.expenses.first() }.size)
        // The original record stays first. The re-send appends a second record that is already
        // SAVED.
        assertEquals(record.id, controller.records.first().id)
        assertEquals(listOf(ReceiptChatStatus.SAVED, ReceiptChatStatus.SAVED), controller.records.map { it.status })
    }

    @Test
    fun aReviewCorrectionReadsAnAmountBesideAnIsoDateAndDigitsWithStackedUnits() = runBlocking<Unit> {
        val controller = ReceiptChatController(
            ReceiptChatStore(db, repository) {}, "consent", attachments, { recognizeWith(it) }, {}, scope,
        )
        controller.selectPhoto(picked())
        controller.sendPhoto(chatId, "식자재 지출 영수증이야")
        // A single correction can carry both a date and a comma-grouped amount, and the amount
        // becomes 15,000.
        assertTrue(controller.followUp("2026-03-05 15,000원"))
        assertEquals(15_000L to "2026-03-05", controller.records.single().draft!!.let { it.grossAmount to it.businessDate })
        // Stacked units multiply: 3천 is 3,000 and 5백 is 500, giving 3,500, and 만 scales that by
        // 10,000 to 35,000,000.
        assertTrue(controller.followUp("총액 3천5백만원"))
        assertEquals(35_000_000L, controller.records.single().draft!!.grossAmount)
        // A month and day still to come this year, given without a year, are last year's.
        val later = currentBusinessDate().plusDays(1).let { if (it.monthValue == 2 && it.dayOfMonth == 29) it.plusDays(1) else it }
        // The correction gives only a month and day. Since that day has not yet come this year,
        // the expected date is last year's.
        assertTrue(controller.followUp("거래일 ${later.monthValue}월 ${later.dayOfMonth}일"))
        assertEquals(later.minusYears(1).toString(), controller.records.single().draft!!.businessDate)
    }

    @Test
    fun aBusinessRegistrationIsReviewedAndItsFieldsSavedIntoTheShopProfile() = runBlocking<Unit> {
        // Seeds a version-1 shop profile. The draft takes its base business name from it, and the
        // save must preserve its type and start date.
        db.privateDao().put(
            LocalPrivateStateEntity("shop-profile", """{"name":"우리가게","business_type":"INDIVIDUAL_GENERAL","ledger_start_date":"2026-01-01","version":1}""", 1L),
        )
        val controller = BusinessRegistrationChatController(
            db, repository, attachments, { recognizeWith(it) }, {}, TestLedger.USER, TestLedger.SHOP, SignedInApi.DEVICE,
        )
        // The business controller is handed an already imported attachment and sends it with no
        // consent dialog in between.
        controller.send(chatId, attachments.import(picked()), "사업자등록증 등록해줘")
        val draft = controller.records.single().draft!!
        assertEquals(listOf("한빛분식", "김한빛", "1234567890", "우리가게"),
            listOf(draft.businessName, draft.ownerName, draft.businessRegistrationNumber, draft.baseBusinessName))
        // A correction in the chat is reviewed before the save.
        assertTrue(controller.followUp("대표자는 김한별로 바꿔줘"))
        controller.confirm(controller.records.single().id)

        val saved = controller.records.single()
        assertEquals(ReceiptChatStatus.SAVED, saved.status)
        val profile = JSONObject(db.privateDao().value("shop-profile")!!.valueJson)
        assertEquals(listOf("한빛분식", "김한별", "1234567890", "INDIVIDUAL_GENERAL", "2026-01-01", 2L),
            listOf("name", "owner_name", "business_registration_number", "business_type", "ledger_start_date", "version").map { profile.get(it) }.let { it.dropLast(1) + (it.last() as Number).toLong() })
        // The profile update is queued with the record's mutation id, under its own operation
        // name.
        assertEquals(saved.mutationId, db.dao().allOutbox().single { it.operation == "UPDATE_SHOP_PROFILE" }.mutationId)
    }

    @Test
    fun aPhotoWhoseMessageCouldMeanEitherDocumentIsSentAsTheKindChosen() {
        val business = BusinessRegistrationChatController(
            db, repository, attachments, { recognizeWith(it) }, {}, TestLedger.USER, TestLedger.SHOP, SignedInApi.DEVICE,
        )
        val controller = ReceiptChatController(
            ReceiptChatStore(db, repository) {}, "consent", attachments, { recognizeWith(it) }, {}, scope, business = business,
        )
        runBlocking { controller.selectPhoto(picked()) }
        val host = ComposeHost { AssistantScreen(server.api, {}, {}, receiptChat = controller) }
        // The screen is ready once it shows the connected label, which depends on the status route
        // reporting the service as enabled.
        awaitMain { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text -> text.text == "톡도큐 연결됨" } } }
        // Types the message into the first editable node. The message does not say which kind of
        // document the photo is.
        windowNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString("이거 등록해줘"))
        host.settle()
        // The IME action sends the message, which should prompt the user to choose a kind of
        // document.
        windowNodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!()
        // Choosing the receipt-ledger option, followed by consent, must send the photo as
        // OCR_RECEIPT and not as a business registration.
        host.click("영수증 장부 기록")
        host.click("동의하고 인식")
        awaitMain { controller.records.singleOrNull()?.status == ReceiptChatStatus.REVIEW && !controller.dispatching }
        assertEquals("OCR_RECEIPT", recognized.single().getString("kind"))
    }
}
