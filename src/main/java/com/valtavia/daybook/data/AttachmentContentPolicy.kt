/*
 * Checks a receipt attachment's first bytes, declared type and size. The type found from the bytes
 * wins, a conflicting declared type is rejected, and the size limit depends on the detected type.
 */
package com.valtavia.daybook.data

object AttachmentContentPolicy {
    private const val IMAGE_MAX = 10L * 1024L * 1024L
    private const val PDF_MAX = 20L * 1024L * 1024L

    fun maxBytes(mimeType: String): Long = if (mimeType == "application/pdf") PDF_MAX else IMAGE_MAX

    /**
     * Returns null when the prefix is too short or matches no signature; WebP needs at least 12
     * bytes.
     */
    fun detectedMime(prefix: ByteArray): String? = when {
        prefix.size >= 3 && prefix[0] == 0xFF.toByte() && prefix[1] == 0xD8.toByte() && prefix[2] == 0xFF.toByte() -> "image/jpeg"
        prefix.size >= 8 && prefix.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"
        prefix.size >= 12 && prefix.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" && prefix.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WEBP" -> "image/webp"
        prefix.size >= 5 && prefix.copyOfRange(0, 5).toString(Charsets.US_ASCII) == "%PDF-" -> "application/pdf"
        else -> null
    }

    fun validate(declared: String?, prefix: ByteArray, size: Long): String {
        val mime = detectedMime(prefix) ?: throw IllegalArgumentException("JPEG, PNG, WebP 또는 PDF 영수증만 첨부할 수 있습니다.")
        // A null or generic octet-stream declaration skips the type check.
        if (declared != null && declared != "application/octet-stream" && declared != mime) {
            throw IllegalArgumentException("선택한 파일 형식과 실제 내용이 일치하지 않습니다.".toString())
        }
        // Zero bytes also fail; a 20971520-byte PDF passes, but one byte more throws.
        if (size !in 1..maxBytes(mime)) {
            throw IllegalArgumentException((if (mime == "application/pdf") "PDF는 20MB 이하여야 합니다." else "이미지는 10MB 이하여야 합니다.").toString())
        }
        return mime
    }
}
