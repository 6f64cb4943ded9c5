/*
 * Holds fixed Korean text for the receipt chat's dialogs and buttons as composable lambdas stored
 * once in an object, so every caller reuses the same lambda instance. Values typed RowScope.() ->
 * Unit fit RowScope content slots such as Material3 button content. Plain () -> Unit values fit
 * title and message slots. Nothing here holds state or takes input; each lambda only emits one
 * Text.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text-only composable lambdas shared by the receipt chat dialogs and buttons.
object ComposableSingletonsReceiptChatUiKt {

    /**
     * Starts the group for the dialog about a pending photo or PDF input: recheck the files,
     * cancel this input, or close. Its title and message follow below.
     */
    internal val recheckFilesLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "파일 다시 확인") }

    internal val cancelThisInputLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "이번 입력 취소") }

    /**
     * The same "닫기" text also appears in storedFileCloseLabel, attachCloseLabel and
     * fileLoadFailedCloseLabel, but each is a separate val, so editing one leaves the other
     * dialogs unchanged.
     */
    internal val pendingInputCloseLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "닫기") }

    internal val pendingInputTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = "이전 파일 입력을 확인해 주세요"
            )
        }

    /**
     * The message tells the user the app is waiting for the photo or PDF input's completion
     * response, which is why the recheck and cancel buttons above exist.
     */
    internal val pendingInputMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "사진·PDF 입력의 완료 응답을 기다리고 있어요. 남아 있는 파일을 다시 확인하거나 이번 입력을 취소하고 다시 시도할 수 있어요."
            )
        }

    /**
     * Labels for the dialog shown while a file is still being kept: reload it or delete it before
     * attaching a new photo or PDF.
     */
    internal val reloadFileLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "파일 다시 불러오기") }

    internal val deleteFileLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "파일 지우기") }

    internal val storedFileCloseLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "닫기") }

    internal val storedFileTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = "보관 중인 파일이 있어요"
            )
        }

    internal val storedFileMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "파일을 다시 불러오거나 지운 뒤 새 사진·PDF를 첨부할 수 있어요."
            )
        }

    /**
     * Labels for the attach dialog: pick a photo or PDF from storage, or take a photo with the
     * camera.
     */
    internal val choosePhotoOrPdfLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "사진·PDF 선택") }

    internal val takePhotoLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "사진 촬영") }

    internal val attachCloseLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "닫기") }

    internal val attachTitle: @Composable () -> Unit =
        @Composable { Text(text = "사진·PDF 첨부") }

    internal val attachMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "영수증이나 사업자등록증 사진·PDF와 함께 할 일을 적어 주세요. 인식한 내용을 확인한 뒤 장부나 매장 정보에 반영합니다."
            )
        }

    /**
     * Labels for the dialog offering a camera photo that was saved on the device although the
     * camera's completion response never arrived.
     */
    internal val loadPhotoLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "사진 불러오기") }

    internal val deletePhotoLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "사진 지우기") }

    internal val recoveredPhotoTitle: @Composable () -> Unit =
        @Composable {
            Text(
                text = "촬영한 사진을 찾았어요"
            )
        }

    internal val recoveredPhotoMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "카메라의 완료 응답을 확인하지 못했지만 사진은 이 기기에 보관되어 있어요. 이 사진을 불러올까요?"
            )
        }

    /**
     * Labels for the dialog shown when read permission on the chosen file can't be kept; the user
     * can choose again or close.
     */
    internal val chooseAgainLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "다시 선택") }

    internal val fileLoadFailedCloseLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "닫기") }

    internal val fileLoadFailedTitle: @Composable () -> Unit =
        @Composable { Text(text = "파일을 불러오지 못했어요") }

    internal val fileLoadFailedMessage: @Composable () -> Unit =
        @Composable {
            Text(
                text = "선택한 사진·PDF의 읽기 권한을 유지할 수 없어요. 파일을 다시 선택하거나 카메라로 촬영해 주세요."
            )
        }

    /**
     * Controls for viewing an original document page by page.
     */
    internal val closeOriginalLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "원본 닫기") }

    internal val previousPageLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "이전 페이지") }

    internal val nextPageLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "다음 페이지") }

    /**
     * Actions on a recognized result: confirm and save, edit the content, cancel registration, or
     * run recognition again.
     */
    internal val confirmAndSaveLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "확인하고 저장") }

    internal val editContentLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "내용 수정") }

    internal val cancelRegistrationLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "등록 취소") }

    internal val recognizeAgainLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "새로 인식하기") }

    /**
     * Buttons for the consent dialog whose title and message follow; agreeing starts recognition.
     */
    internal val agreeAndRecognizeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "동의하고 인식") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "취소") }

    internal val documentAiRecognitionTitle: @Composable () -> Unit =
        @Composable { Text(text = "문서 AI 인식") }

    internal val documentAiRecognitionMessage: @Composable () -> Unit =
        @Composable {
            // The "\n\n" splits the privacy notice into two paragraphs. The second says nothing is
            // saved to the store info or ledger until the user reviews and confirms.
            Text(
                text = "선택한 영수증·사업자등록증 사진 또는 PDF를 서버를 거쳐 OpenAI에 전송해 필요한 항목을 읽습니다. 문서·인식 결과·대화는 이 기기에 보관하며 오늘장사 서버에는 저장하지 않습니다. AI 제공자의 데이터 처리 정책이 적용됩니다.\n\n인식 내용을 검토하고 확인하기 전에는 매장 정보나 장부에 저장하지 않습니다."
            )
        }
}
