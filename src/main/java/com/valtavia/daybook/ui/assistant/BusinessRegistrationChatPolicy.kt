/*
 * Turns a recognized business registration document and a chat conversation into a draft
 * registration that the user confirms before saving. fromRecognition builds the first draft from a
 * recognition result and the current shop profile. Each user message then goes through
 * applyMessage, which returns a new draft with a result kind and a reply, and never changes the
 * draft it was given. The confirmationReady flag is the state passed between turns: canSave
 * requires it, every accepted message sets it, and every rejection, cancellation or unrelated
 * message clears it.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.network.BusinessRegistrationRecognitionDraft

object BusinessRegistrationChatPolicy {
    /**
     * A message must mention a registration number for the number parser to run at all.
     */
    private val numberMention = Regex("(?:사업자(?:등록)?번호|등록번호)")
    /**
     * Matches ten digits where each of the first nine may be followed by one space or hyphen, with
     * no digit on either side; "123-45-67890" matches and later becomes "1234567890".
     */
    private val numberCandidate = Regex("(?<![0-9])(?:[0-9][ -]?){9}[0-9](?![0-9])")
    private val cancelWords = setOf("취소", "취소해", "그만", "그만해", "등록 취소", "저장 취소")
    private val affirmWords = setOf(
        "응", "네", "맞아", "좋아", "확인했어", "확인했어요", "이대로 해줘",
    )
    /**
     * Fields that registration leaves untouched; they are listed in the draft and named in the
     * review text.
     */
    private val PRESERVED_FIELDS =
        listOf("장부 시작일", "기본 세금 구분", "은행 계좌")

    fun fromRecognition(
        recognition: BusinessRegistrationRecognitionDraft,
        profile: BusinessRegistrationChatProfile,
        attachmentId: String,
        sha256: String,
    ): BusinessRegistrationChatResult {
        // The profile's existing type wins unless it is still unknown.
        val businessType =
            if (profile.businessType == "UNKNOWN") recognition.businessType ?: "UNKNOWN"
            else profile.businessType
        // The base* fields and expectedShopVersion copy the profile as it was, so the draft can be
        // compared with it; confirmationReady starts true.
        val draft = BusinessRegistrationChatDraft(
            documentType = recognition.documentType,
            businessName = recognition.businessName,
            ownerName = recognition.ownerName,
            businessRegistrationNumber = recognition.businessRegistrationNumber,
            businessType = businessType,
            recognizedBusinessType = recognition.businessType,
            warnings = recognition.warnings,
            sourceSha256 = sha256,
            attachmentId = attachmentId,
            expectedShopVersion = profile.version,
            baseBusinessName = profile.name,
            baseOwnerName = profile.ownerName,
            baseBusinessRegistrationNumber = profile.businessRegistrationNumber,
            baseBusinessType = profile.businessType,
            preservedFields = PRESERVED_FIELDS,
            confirmationReady = true,
        )
        return BusinessRegistrationChatResult(
            draft = draft,
            kind = BusinessRegistrationChatResultKind.CONFIRM_REQUEST,
            assistantMessage = reviewMessage(draft),
        )
    }

    /**
     * Checks run in a fixed order: cancel, then name, owner, number and type edits, then forbidden
     * fields, then a save request. The first rejection returns at once.
     */
    fun applyMessage(draft: BusinessRegistrationChatDraft, text: String): BusinessRegistrationChatResult {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return rejected(draft, "수정할 내용이나 등록 여부를 말씀해 주세요.")
        }
        val normalized = trimmed.lowercase()
        // Cancel words are compared with the whole message, so a cancel word inside a longer
        // sentence does not cancel unless the message ends with the cancel phrase.
        if (normalized in cancelWords || trimmed.endsWith("취소할게")) {
            return BusinessRegistrationChatResult(
                draft = draft.copy(confirmationReady = false),
                kind = BusinessRegistrationChatResultKind.CANCEL,
                assistantMessage = "사업자 정보 등록을 취소했어요.",
            )
        }
        // Each accepted message re-arms confirmation. Any rejection below turns confirmation off
        // again.
        var next = draft.copy(confirmationReady = true)
        var changed = false

        extractLabeledValue(trimmed, listOf("상호", "가게 이름", "매장 이름"))?.let { value ->
            if (value.length > 120) return rejected(draft, "상호는 1~120자로 입력해 주세요.")
            next = next.copy(businessName = value)
            changed = true
        }
        extractLabeledValue(trimmed, listOf("대표자명", "대표자"))?.let { value ->
            if (value.length > 120) return rejected(draft, "대표자명은 1~120자로 입력해 주세요.")
            next = next.copy(ownerName = value)
            changed = true
        }
        if (numberMention.containsMatchIn(trimmed)) {
            // The same number written twice collapses to one value through distinct(); two
            // different numbers, or none, are rejected.
            val numbers = numberCandidate.findAll(trimmed).map { match ->
                match.value.filter { it.isDigit() }
            }.distinct().toList()
            if (numbers.size != 1) {
                return rejected(draft, "사업자등록번호 숫자 10자리 하나를 알려 주세요.")
            }
            next = next.copy(businessRegistrationNumber = numbers.single())
            changed = true
        }
        // Type words are searched in the whole message, so one message can change a value and the
        // type together.
        parseBusinessType(trimmed)?.let { value ->
            next = next.copy(businessType = value)
            changed = true
        }
        val forbiddenFieldWord = trimmed.contains("은행") || trimmed.contains("계좌") ||
            trimmed.contains("장부 시작") || trimmed.contains("기본 세금")
        // This rejection keeps next, so edits parsed from the same message stay in the draft while
        // confirmation is turned off.
        if (forbiddenFieldWord) {
            return rejected(
                next,
                "은행 계좌·장부 시작일·기본 세금 구분은 이 등록에서 바꾸지 않아요. 매장 정보에서 따로 확인해 주세요.",
            )
        }
        if (saveRequested(trimmed)) {
            // canSave reads next, whose confirmationReady was set above, so saving depends only on
            // the field values.
            if (!canSave(next)) return rejected(next, missingMessage(next))
            return BusinessRegistrationChatResult(
                draft = next,
                kind = BusinessRegistrationChatResultKind.SAVE_REQUESTED,
                assistantMessage = "최종 등록 요청을 확인했습니다.",
                saveRequested = true,
            )
        }
        if (changed) {
            return BusinessRegistrationChatResult(
                draft = next,
                kind = BusinessRegistrationChatResultKind.CONFIRM_REQUEST,
                assistantMessage = reviewMessage(next),
            )
        }
        // A message with no edit and no save request returns an empty reply and clears
        // confirmation, so the next save request has to follow a message that was accepted.
        return BusinessRegistrationChatResult(
            draft = draft.copy(confirmationReady = false),
            kind = BusinessRegistrationChatResultKind.UNRELATED,
            assistantMessage = "",
        )
    }

    /**
     * BUSINESS_TYPES decides which type codes may be saved.
     */
    fun canSave(draft: BusinessRegistrationChatDraft): Boolean =
        draft.documentType == "BUSINESS_REGISTRATION_CERTIFICATE" &&
            !draft.businessName.isNullOrBlank() &&
            !draft.ownerName.isNullOrBlank() &&
            draft.businessRegistrationNumber?.matches(Regex("[0-9]{10}")) == true &&
            draft.businessType in BUSINESS_TYPES &&
            draft.confirmationReady

    /**
     * The business type and the confirmation flag are not listed here, so missingMessage falls
     * back to a general prompt when only those block saving.
     */
    fun missingFields(draft: BusinessRegistrationChatDraft): List<String> = buildList {
        if (draft.documentType != "BUSINESS_REGISTRATION_CERTIFICATE") add("사업자등록증 원본")
        if (draft.businessName.isNullOrBlank()) add("상호")
        if (draft.ownerName.isNullOrBlank()) add("대표자")
        if (draft.businessRegistrationNumber?.matches(Regex("[0-9]{10}")) != true) {
            add("사업자등록번호 10자리")
        }
    }

    fun reviewMessage(draft: BusinessRegistrationChatDraft): String {
        val missing = missingFields(draft)
        // The first branch covers a known profile type that differs from the recognized one and
        // was kept in the draft.
        val typeText = if (
            draft.baseBusinessType != "UNKNOWN" &&
            draft.recognizedBusinessType != null &&
            draft.baseBusinessType != draft.recognizedBusinessType &&
            draft.businessType == draft.baseBusinessType
        ) {
            "\n사업자 유형은 기존 선택(${typeLabel(draft.baseBusinessType)})을 유지하고, " +
                "인식 후보(${typeLabel(draft.recognizedBusinessType)})는 자동 반영하지 않았어요."
        } else if (draft.recognizedBusinessType != null) {
            "\n사업자 유형: ${typeLabel(draft.businessType)} (인식 후보)"
        } else {
            "\n사업자 유형: ${typeLabel(draft.businessType)}"
        }
        val base =
            "사업자등록증에서 읽은 내용을 확인해 주세요.\n" +
                "상호: ${draft.businessName ?: "미확인"}\n" +
                "대표자: ${draft.ownerName ?: "미확인"}\n" +
                "사업자등록번호: ${draft.businessRegistrationNumber ?: "미확인"}$typeText\n" +
                "장부 시작일·기본 세금 구분·은행 계좌는 기존 값을 유지합니다."
        return if (missing.isEmpty()) {
            "$base\n원본과 대조한 뒤 등록할까요?"
        } else {
            "$base\n등록 전에 ${missing.joinToString("·")}을(를) 확인해 주세요."
        }
    }

    private fun rejected(draft: BusinessRegistrationChatDraft, message: String) =
        BusinessRegistrationChatResult(
            draft = draft.copy(confirmationReady = false),
            kind = BusinessRegistrationChatResultKind.REJECTED,
            assistantMessage = message,
        )

    private fun missingMessage(draft: BusinessRegistrationChatDraft): String {
        val missing = missingFields(draft)
        return if (missing.isEmpty()) {
            "원본과 수정 내용을 다시 확인해 주세요."
        } else {
            "등록 전에 ${missing.joinToString("·")}을(를) 확인해 주세요."
        }
    }

    private fun saveRequested(value: String): Boolean {
        // Whitespace is removed and trailing punctuation trimmed before matching; for example "네
        // 등록해 주세요." becomes "네등록해주세요", which the pattern accepts, while a comma is kept and blocks
        // the match.
        val compact = value.replace(Regex("\\s+"), "").trimEnd('.', '!', '。')
        return compact in affirmWords.map { it.replace(" ", "") } ||
            compact.matches(Regex("(?:응|네|예|맞아|확인했어|확인했어요|좋아|이대로)?(?:등록|저장)(?:해줘|해주세요|해요|해|할게|하자)?"))
    }

    private fun typeLabel(value: String?): String = when (value) {
        "CORPORATION" -> "법인사업자"
        "INDIVIDUAL_SIMPLIFIED" -> "개인 간이과세자"
        "INDIVIDUAL_EXEMPT" -> "개인 면세사업자"
        "INDIVIDUAL_GENERAL" -> "개인 일반과세자"
        "OTHER" -> "기타"
        else -> "미확인"
    }

    /**
     * The first match wins, so a message containing both 법인 and 간이 gives CORPORATION. "Other" and
     * "unknown" also need the phrase 사업자 유형.
     */
    private fun parseBusinessType(value: String): String? {
        if (value.contains("법인")) return "CORPORATION"
        if (value.contains("간이")) return "INDIVIDUAL_SIMPLIFIED"
        if (value.contains("면세")) return "INDIVIDUAL_EXEMPT"
        if (value.contains("일반과세") || value.contains("일반 과세")) {
            return "INDIVIDUAL_GENERAL"
        }
        if (value.contains("사업자 유형") && value.contains("기타")) return "OTHER"
        if (
            value.contains("사업자 유형") &&
            (value.contains("미확인") || value.contains("모름"))
        ) {
            return "UNKNOWN"
        }
        return null
    }

    /**
     * Only the first label in list order that appears is used, which is why 대표자명 comes before 대표자.
     * The value runs from the label to the end of the message.
     */
    private fun extractLabeledValue(text: String, labels: List<String>): String? {
        val label = labels.firstOrNull { text.contains(it) } ?: return null
        val tail = text.substring(text.indexOf(label) + label.length)
        // For "상호는 행복상회로 바꿔줘" the tail "는 행복상회로 바꿔줘" loses its particle and then the trailing "로
        // 바꿔줘", leaving "행복상회".
        return tail
            .removePrefix("은").removePrefix("는").removePrefix("이").removePrefix("가")
            .trim()
            .removePrefix(":").removePrefix("=").trim()
            .let { it.replace(Regex("(?:으로|로)?\\s*(?:바꿔|수정해|변경해)(?:줘|주세요)?(?:\\s*(?:그리고|하고)\\s*(?:등록|저장).*)?$"), "").trim() }
            .replace(Regex("\\s*(?:그리고|하고)\\s*(?:등록|저장)(?:해줘|해주세요)?$"), "")
            .trim()
            .takeIf(String::isNotEmpty)
    }
}
